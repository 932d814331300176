// Implementation behind the vCDE persistence stand-ins (ConversationFactoryInterface on Hibernate 5; not a type the project names).
package com.vmware.vsphere.vcde.persist;

import com.vmware.vcloud.activity.toolkit.persistence.model.SimpleActivityModel;

import java.io.Serializable;
import java.util.Collection;

import javax.annotation.PreDestroy;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;

/**
 * Conversations on a Hibernate session factory built from a hibernate cfg resource (the project's
 * entities) plus the activity model. Connection settings missing from the cfg default to
 * PostgreSQL at 127.0.0.1:5432, database and user "test"; the schema is updated at start unless
 * the cfg says otherwise. System properties hibernate.* override the defaults.
 */
public class HibernateConversationFactory implements ConversationFactoryInterface {

   private final String cfgResource;
   private SessionFactory sessionFactory;

   public HibernateConversationFactory(String cfgResource) {
      this.cfgResource = cfgResource.startsWith("/") ? cfgResource.substring(1) : cfgResource;
   }

   @Override
   public Conversation getConversation() {
      return new HibernateConversation(sessionFactory().openSession());
   }

   @PreDestroy
   public synchronized void close() {
      if (sessionFactory != null) {
         sessionFactory.close();
         sessionFactory = null;
      }
   }

   private synchronized SessionFactory sessionFactory() {
      if (sessionFactory == null) {
         Configuration cfg = new Configuration().configure(cfgResource);
         defaultSetting(cfg, AvailableSettings.DRIVER, "org.postgresql.Driver");
         defaultSetting(cfg, AvailableSettings.URL, "jdbc:postgresql://127.0.0.1:5432/test");
         defaultSetting(cfg, AvailableSettings.USER, "test");
         defaultSetting(cfg, AvailableSettings.PASS, "");
         defaultSetting(cfg, AvailableSettings.DIALECT, "org.hibernate.dialect.PostgreSQL10Dialect");
         defaultSetting(cfg, AvailableSettings.HBM2DDL_AUTO, "update");
         cfg.addAnnotatedClass(SimpleActivityModel.class);
         sessionFactory = cfg.buildSessionFactory();
      }
      return sessionFactory;
   }

   private static void defaultSetting(Configuration cfg, String key, String value) {
      if (cfg.getProperty(key) == null) {
         cfg.setProperty(key, System.getProperty(key, value));
      }
   }

   private static class HibernateConversation implements Conversation {

      private final Session session;
      private Transaction transaction;

      HibernateConversation(Session session) {
         this.session = session;
      }

      @Override
      public void beginTransaction() {
         transaction = session.beginTransaction();
      }

      @Override
      public void commitTransaction() {
         transaction.commit();
      }

      @Override
      public void rollBackTransactionIfActive() {
         if (isTransactionActive()) {
            transaction.rollback();
         }
      }

      @Override
      public boolean isTransactionActive() {
         return transaction != null && transaction.isActive();
      }

      @Override
      @SuppressWarnings("deprecation")
      public Criteria createCriteria(Class<?> entityClass) {
         return session.createCriteria(entityClass);
      }

      @Override
      @SuppressWarnings("rawtypes")
      public Query createQuery(String hql) {
         return session.createQuery(hql);
      }

      @Override
      public <T> T load(Class<T> entityClass, Serializable id) {
         return session.load(entityClass, id);
      }

      @Override
      public void save(Object entity) {
         session.save(entity);
      }

      @Override
      public void save(Collection<?> entities) {
         for (Object entity : entities) {
            session.save(entity);
         }
      }

      @Override
      public void update(Collection<?> entities) {
         for (Object entity : entities) {
            session.update(entity);
         }
      }

      @Override
      public void delete(Object entity) {
         session.delete(entity);
      }

      @Override
      public void close() {
         rollBackTransactionIfActive();
         session.close();
      }
   }
}
