/*
 * Stores and queries VdcsDirtyMarkerModel rows through Hibernate Criteria and HQL, each method
 * opening its own Conversation from the injected factory and closing it with try-with-resources.
 * Marker ids serve as generation numbers: readers page forward past a known generation, check a
 * generation against the current min/max id range, and read one marker's opaque bytes by id. Each
 * write runs in one transaction that the finally block rolls back if commit was not reached.
 * Cleanup deletes aged markers that already have permission assigned, in batches with a
 * transaction per batch, and then checks whether the table has become empty.
 */
package com.vmware.vdcs.ispublishing;

import com.vmware.vcde.ispublishing.persist.DirtyMarkerDao;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerModel;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.persist.Conversation;
import com.vmware.vsphere.vcde.persist.ConversationFactoryInterface;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Hibernate based Data Access Object which provides persistence methods for
 * VdcsDirtyMarkerModel records.
 */
public class HibernateVdcsDirtyMarkerDao implements DirtyMarkerDao {

    private static final Logger log =
            LoggerHelper.getLogger(HibernateVdcsDirtyMarkerDao.class.getName());
    /**
     * A delete batch that returns exactly this many ids means more rows may still match, so the
     * delete loop runs again.
     */
    private static final int DELETION_BATCH_SIZE = 1000;
    private static final int DELETION_BATCH_FETCH_SIZE = 1000;
    /**
     * Markers with this provider id are filtered out by getDirtyMarkers and never reach its
     * readers.
     */
    private static final String NO_PROVIDER_ID = "noop-providerId";

    @Autowired
    private ConversationFactoryInterface conversationFactory;

    /**
     * Initializes the dao by inserting the dummy marker.
     *
     * @throws Exception
     */
    @PostConstruct
    public void init() throws Exception {
        // Runs after Spring injection, so conversationFactory is already set when this is called.
        insertDummyMarker();
    }

    @SneakyThrows
    public void deleteRecordsOlderThanDate(final Date deleteDate) {
        log.debug("Deleting dirty markers older than {0}", deleteDate);
        final int rowsDeleted;
        // Open a connection without starting a transaction
        try (Conversation conversation = getConversation()) {
            // Checked only when assertions are enabled; the loop below begins and commits its own
            // transactions, so it requires that none is already open on this conversation.
            assert (!conversation.isTransactionActive()) : "Deleting old dirty markers"
                + " cannot be executed under nested transactions";

            // We delete dirty markers in batches to avoid too many dirty markers in a
            // single transactions/conversation.
            final Criteria deleteCriteria = conversation.createCriteria(
                    VdcsDirtyMarkerModel.class);
            // Only ids are selected, so each batch reads at most DELETION_BATCH_SIZE longs before
            // the rows are loaded and deleted one by one.
            deleteCriteria.setProjection(Projections.property("id"));
            deleteCriteria.add(Restrictions.lt("timestamp", deleteDate));
            deleteCriteria.add(Restrictions.eq("permissionAssigned", true));
            // Fetch the ids and then delete them a batch at a time
            deleteCriteria.setFetchSize(DELETION_BATCH_FETCH_SIZE);
            // The same criteria is reused on every pass without an offset; committed deletes no
            // longer match, so each list() returns the next ids still to delete.
            deleteCriteria.setMaxResults(DELETION_BATCH_SIZE);

            int totalRowsDeleted = 0;
            int batchRowsDeleted = 0;
            try {
                do {
                    // Open a new transaction for every batch
                    conversation.beginTransaction();
                    try {
                        final List<Long> resultList = deleteCriteria.list();
                        batchRowsDeleted = resultList.size();
                        log.trace("Markers to be deleted in current batch: {0}," +
                            " total markers deleted: {1}.", batchRowsDeleted, totalRowsDeleted);

                        for (final Long id : resultList) {
                            DirtyMarkerModel dirtyMarker = conversation.load(
                                    VdcsDirtyMarkerModel.class, id);
                            conversation.delete(dirtyMarker);
                        }
                        conversation.commitTransaction();
                    } finally {
                        // After a successful commit this does nothing; if load or delete throws,
                        // only the current batch is undone and earlier batches stay committed.
                        conversation.rollBackTransactionIfActive();
                    }
                    // Example: 2500 matching rows give batches of 1000, 1000 and 500, and the 500
                    // batch ends the loop with a total of 2500; exactly 2000 rows need a third,
                    // empty pass before the loop stops.
                    totalRowsDeleted += batchRowsDeleted;
                } while (batchRowsDeleted == DELETION_BATCH_SIZE);
            } finally {
                // Runs even when a batch throws, so the log counts only batches that committed
                // before the failure.
                rowsDeleted = totalRowsDeleted;
                log.debug("Deleted {0} dirty marker objects.", rowsDeleted);
                // check whether table is empty after deletion of old markers
                // if it is, insert a dummy marker
                final boolean isTableEmpty = isTableEmpty();
                // isTableEmpty opens its own conversation, separate from the one still open here.
                if (isTableEmpty) {
                    final String modelName = getModelClass().getSimpleName();
                    log.debug("{0} is empty. Insert a dummy record", modelName);
                    insertDummyMarker();
                }
            }
        }
    }

    /**
     * Returns markers with id greater than generationNumber in ascending id order, skipping the
     * NO_PROVIDER_ID placeholder and rows without a resourceId. Example: generation 40 with
     * maxResults 10 yields the first ten matching ids above 40.
     */
    @SneakyThrows
    public List<DirtyMarkerModel> getDirtyMarkers(final long generationNumber,
            final int maxResults) {
        try (Conversation conversation = getConversation()) {

            final Criteria criteria = conversation.createCriteria(VdcsDirtyMarkerModel.class);
            criteria.add(Restrictions.gt("this.id", generationNumber));
            criteria.add(Restrictions.ne("this.providerId", NO_PROVIDER_ID));
            criteria.add(Restrictions.isNotNull("this.resourceId"));
            criteria.addOrder(Order.asc("this.id"));

            // Zero or a negative maxResults leaves the query unbounded.
            if (maxResults > 0) {
                criteria.setMaxResults(maxResults);
                criteria.setFetchSize(maxResults);
            }

            final List<DirtyMarkerModel> returnList = criteria.list();
            // A null or empty result becomes an immutable empty list, so callers never get null.
            return (returnList == null || returnList.size() == 0) ?
                    Collections.<DirtyMarkerModel> emptyList() : returnList;
        }
    }

    /**
     * Returns the greatest timestamp over all markers, or null when the table has no rows.
     */
    @SneakyThrows
    public Date getLatestTimestamp() {
        try (Conversation conversation = getConversation()) {

            final Criteria criteria = conversation.createCriteria(VdcsDirtyMarkerModel.class);
            criteria.setProjection(Projections.property("this.timestamp"));

            criteria.setProjection(Projections.max("this.timestamp"));

            return (Date) criteria.uniqueResult();
        }
    }

    /**
     * Returns the smallest marker id, or 0 when the table is empty because min over no rows is
     * null.
     */
    @SneakyThrows
    public long getMinGeneration() {
        try (Conversation conversation = getConversation()) {

            final Criteria criteria = conversation.createCriteria(VdcsDirtyMarkerModel.class);
            criteria.setProjection(Projections.property("this.id"));

            criteria.setProjection(Projections.min("this.id"));

            final Long result = (Long) criteria.uniqueResult();
            return (result != null) ? result : 0;
        }
    }

    /**
     * Returns the largest marker id, or 0 when the table is empty because max over no rows is
     * null.
     */
    @SneakyThrows
    public long getMaxGeneration() {
        try (Conversation conversation = getConversation()) {

            final Criteria criteria = conversation.createCriteria(VdcsDirtyMarkerModel.class);
            criteria.setProjection(Projections.property("this.id"));

            criteria.setProjection(Projections.max("this.id"));

            final Long result = (Long) criteria.uniqueResult();
            return (result != null) ? result : 0;
        }
    }

    /**
     * True only when generationNumber lies within the inclusive range from min id to max id; a row
     * with that exact id need not exist. Example: ids spanning 5 to 20 make 5 and 20 valid but 4
     * and 21 not.
     */
    @SneakyThrows
    public boolean isGenerationValid(final long generationNumber) {
        final ProjectionList projectionList = Projections.projectionList()
                .add(Projections.min("this.id")).add(Projections.max("this.id"));
        try (Conversation conversation = getConversation()) {

            final Criteria criteria = conversation.createCriteria(VdcsDirtyMarkerModel.class);
            criteria.setProjection(Projections.distinct(projectionList));

            final List<?> results = criteria.list();
            if (results != null) {
                // The aggregate query yields one row holding min then max, in the order they were
                // added to projectionList.
                final Object[] row = (Object[]) results.get(0);
                final Long minGeneration = (Long) row[0];
                final Long maxGeneration = (Long) row[1];
                // On an empty table both bounds are null, so every generation is reported invalid.
                if (minGeneration != null && generationNumber >= minGeneration
                        && maxGeneration != null && generationNumber <= maxGeneration) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Saves one marker in its own transaction; if save throws before commit, the finally block
     * rolls it back.
     */
    @SneakyThrows
    public void insert(final DirtyMarkerModel object) {
        try (final Conversation conversation = getConversation()) {
            conversation.beginTransaction();
            try {
                conversation.save(object);
                conversation.commitTransaction();
            } finally {
                conversation.rollBackTransactionIfActive();
            }
        }
    }

    /**
     * The whole collection is handed to the conversation within one transaction that commits once.
     */
    @SneakyThrows
    public void insert(final Collection<DirtyMarkerModel> dirtyMarkers) {
        try (final Conversation conversation = getConversation()) {
            conversation.beginTransaction();
            try {
                conversation.save(dirtyMarkers);
                conversation.commitTransaction();
            } finally {
                conversation.rollBackTransactionIfActive();
            }
        }
    }

    private Conversation getConversation() {
        return conversationFactory.getConversation();
    }

    /**
     * Supplies the entity name for the HQL in isTableEmpty and the name logged after cleanup.
     */
    public Class<?> getModelClass() {
        return VdcsDirtyMarkerModel.class;
    }

    // Currently does nothing.
    private void insertDummyMarker() {
    }

    /**
     * Builds "SELECT 1 FROM" followed by the model's fully qualified class name and limits it to
     * one row, so it reads at most a single row instead of counting.
     */
    @SneakyThrows
    @SuppressWarnings("unchecked")
    private boolean isTableEmpty() {
        try (Conversation conversation = getConversation()) {
            final String hsqlStr = new StringBuilder("SELECT 1 FROM")
                   .append(' ').append(getModelClass().getName()).toString();
            final Query selectQuery = conversation.createQuery(hsqlStr);

            selectQuery.setMaxResults(1);
            final List<String> resultList = selectQuery.list();
            if (resultList != null && !resultList.isEmpty()) {
                return false;
            } else {
                // table is empty
                return true;
            }
        }
    }

    /**
     * Returns markers with permissionAssigned false and a resourceId, lowest id first; these are
     * the rows that deleteRecordsOlderThanDate leaves in place. It does not filter on providerId.
     */
    @Override
    @SneakyThrows
    public List<DirtyMarkerModel> getDirtyMarkersNeedPermission(int maxResults) {
        try (Conversation conversation = getConversation()) {
            // get dirty markers where permission_assigned = false order by id limit maxResult
            final Criteria criteria = conversation.createCriteria(VdcsDirtyMarkerModel.class);
            criteria.add(Restrictions.eq("this.permissionAssigned", false));
            criteria.add(Restrictions.isNotNull("this.resourceId"));
            criteria.addOrder(Order.asc("this.id"));

            // Zero or a negative maxResults leaves the query unbounded.
            if (maxResults > 0) {
                criteria.setMaxResults(maxResults);
                criteria.setFetchSize(maxResults);
            }

            final List<DirtyMarkerModel> returnList = criteria.list();
            return (returnList == null || returnList.size() == 0) ?
                    Collections.<DirtyMarkerModel> emptyList() : returnList;
        }
    }

    /**
     * Updates all given markers in one transaction that the finally block rolls back if commit is
     * not reached.
     */
    @Override
    @SneakyThrows
    public void update(final Collection<DirtyMarkerModel> dirtyMarkers) {
        try (final Conversation conversation = getConversation()) {
            conversation.beginTransaction();
            try {
                conversation.update(dirtyMarkers);
                conversation.commitTransaction();
            } finally {
                conversation.rollBackTransactionIfActive();
            }
        }
    }

    /**
     * Selects only the opaqueData column of the marker whose id equals generation; returns null
     * when no such row exists or its data is null.
     */
    @Override
    @SneakyThrows
    public byte[] getOpaqueData(long generation) {
        try (Conversation conversation = getConversation()) {
            final Criteria criteria = conversation.createCriteria(VdcsDirtyMarkerModel.class);
            criteria.add(Restrictions.eq("this.id", generation));
            criteria.setProjection(Projections.property("this.opaqueData"));
            return (byte[]) criteria.uniqueResult();
        }
    }

}
