package com.valbevan.apm.transit.impl;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * Wraps a transaction to furnish it with a referecne count Used internally to
 * determine when transactions should be removed from active processing
 *  
 *
 */
public class WrappedTransaction implements Comparable<WrappedTransaction> {

  private BaseTransaction transaction;
  private long id;
  /**
   * Reference count; the transaction-taking constructor starts it at 1, while the id-only
   * constructor leaves it at 0 and the transaction null.
   */
  private int count = 0;

  public WrappedTransaction(BaseTransaction transaction) {
    this.transaction = transaction;
    this.id = transaction.getTransactionId();
    incrementReferenceCount();
  }

  /**
   * Holds only an id and no transaction, which is enough for compareTo, since ordering looks at
   * ids alone.
   */
  public WrappedTransaction(long id) {
    this.id = id;
  }

  /**
   * @return the id
   */
  public long getId() {
    return id;
  }

  /**
   * @return the transaction
   */
  public BaseTransaction getTransaction() {
    return transaction;
  }

  public void incrementReferenceCount() {
    count++;
  }

  public void decrementReferenceCount() {
    count--;
  }

  /**
   * @return the ref count
   */
  public int getCount() {
    return count;
  }

  /**
   * Orders by id alone, so two wrappers with equal ids compare as 0 even when their transactions
   * or counts differ.
   */
  public int compareTo(WrappedTransaction other) {
    long x = getId();
    long y = other.getId();
    // Compares explicitly instead of subtracting, because x - y could overflow a long and return
    // the wrong sign.
    return (x < y) ? -1 : ((x == y) ? 0 : 1);
  }

}
