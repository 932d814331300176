// Stand-in for the vCDE persistence type com.vmware.vsphere.vcde.persist.Conversation (written from this project's calls).
package com.vmware.vsphere.vcde.persist;

import java.io.Serializable;
import java.util.Collection;

import org.hibernate.Criteria;
import org.hibernate.Query;

/** A unit of work on the database (one Hibernate session), with explicit transactions. */
public interface Conversation extends AutoCloseable {

   void beginTransaction();

   void commitTransaction();

   void rollBackTransactionIfActive();

   boolean isTransactionActive();

   Criteria createCriteria(Class<?> entityClass);

   @SuppressWarnings("rawtypes")
   Query createQuery(String hql);

   <T> T load(Class<T> entityClass, Serializable id);

   void save(Object entity);

   void save(Collection<?> entities);

   void update(Collection<?> entities);

   void delete(Object entity);

   @Override
   void close();
}
