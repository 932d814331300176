package com.vmware.ovfs.hwconfig;

import com.vmware.ovfs.MessageKeys;
import com.vmware.vcenter.ovf.ParseIssue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Issue helper methods for the hardware configuration classes.
 */
public class HardwareConfigIssueCommons {

	/**
	 * Every issue built here has category VALIDATION_ERROR and an empty file name. The message is
	 * localized from args as passed.
	 */
	private static ParseIssue asParseIssue(MessageKeys hwCfgMessage, Object... args) {
		ParseIssue parseIssue = new ParseIssue();
		parseIssue.setCategory(ParseIssue.Category.VALIDATION_ERROR);
		parseIssue.setFile("");
		List<String> arguments = new ArrayList<>(args.length);
		for (Object arg : args) {
			String argString = ObjectUtils.toString(arg);
			arguments.add(argString);
		}
		parseIssue.setMessage(hwCfgMessage.getLocalizable(args));
		return parseIssue;
	}

	/**
	 * Adds warning issue when getting capability provider.
	 */
	public static void addIssueGettingProvider(IssuesCallback callback, MessageKeys hwCfgMessage, Object... args) {
		// The three add methods build the same issue and differ only in which callback method
		// receives it.
		ParseIssue parseIssue = asParseIssue(hwCfgMessage, args);
		callback.addWarningGettingProvider(parseIssue);
	}

	/**
	 * Adds warning issue when getting configuration by version.
	 */
	public static void addIssueGettingConfig(IssuesCallback callback, MessageKeys hwCfgMessage, Object... args) {
		ParseIssue parseIssue = asParseIssue(hwCfgMessage, args);
		callback.addWarningGettingConfig(parseIssue);
	}

	/**
	 * Adds warning issue when getting MOR to ESX version provider.
	 */
	public static void addIssueGettingVersionProvider(IssuesCallback callback, MessageKeys hwCfgMessage,
			Object... args) {
		ParseIssue parseIssue = asParseIssue(hwCfgMessage, args);
		callback.addWarningGettingVersionProvider(parseIssue);
	}

	/**
	 * Gets distinct parse issues, keeping their order.
	 */
	public static Collection<ParseIssue> getDistinct(Collection<ParseIssue> issues) {
		// LinkedHashSet drops issues that are equal by ParseIssue.equals and keeps first-seen
		// order. For example, hosts sharing an unknown build each report the same
		// no_config_for_build issue. The input is left unchanged.
		return new LinkedHashSet<>(issues);
	}
}
