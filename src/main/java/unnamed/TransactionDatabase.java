package unnamed;

import com.calsavan.spin.api.common.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * Persists the registry's maps in a TRANSACTIONS table, keyed by ID and scoped by SPACE_ID. Each
 * call borrows a pooled connection and returns it in a finally block.
 */
public abstract class TransactionDatabase extends TransactionRegistry {

	/**
	 * Loads the transactions of this space from the database.
	 */
	public void loadTransactions() {
		if (spaceId != null) {
			ConnectionManager pool = ConnectionManager.getInstance();
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM TRANSACTIONS WHERE SPACE_ID = ?");
			// Rows are ordered by stamp so that authorized transactions replay in sequence. The
			// rule-count checks then see each object's add before its remove.
			sb.append(" ORDER BY TRANSACTION_STAMP");
			
			Connection con = null;
			PreparedStatement s = null;
			ResultSet rs = null;
			try {
				con = pool.getConnection();
				s = con.prepareStatement(sb.toString());
				s.setString(1, spaceId);
				rs = s.executeQuery();
				while (rs.next()) {
					String obId = rs.getString("OBJECT_ID");
					String type = rs.getString("TYPE"); 
					String transStamp = rs.getString("TRANSACTION_STAMP");
					// A null COMMITTED_DATE, TYPE or STATUS column throws inside the loop. The
					// catch below then ends the whole load, and rows read so far stay in the maps.
					Date commitDate = new Date(rs.getTimestamp("COMMITTED_DATE").getTime());
					String status = rs.getString("STATUS");
					String tId = rs.getString("ID");
					Transaction trans = new Transaction(obId, spaceId, transStamp, tId, commitDate, status, type);
					if (type.equalsIgnoreCase(Transaction.TYPE_ADD)) {
						if (status.equalsIgnoreCase(Transaction.STATUS_AUTHORIZED)) {
							// An authorized row enters the maps only when its rule count allows
							// it. A rejected row stays in the table but is not loaded.
							if (allowAdd(obId)) {
								transactionsByObject.put(obId, trans);
								transactionsById.put(trans.getTransId(), trans);
								idByStamp.put(trans.getTransNum(), trans.getTransId());
							}
						} else if (status.equalsIgnoreCase(Transaction.STATUS_PENDING)) {
							pendingAdds.put(trans.getTransId(), trans);
							// Only adds are indexed by object. Removes and modifies, whether
							// pending or authorized, leave transactionsByObject unchanged.
							transactionsByObject.put(obId, trans);
							pendingAddIds.add(trans.getTransId());
						} else {
							Log.err("SpaceTransactionsData",
									"Status unknown for transID "
											+ trans.getTransId());
						}
					} else if (type.equalsIgnoreCase(Transaction.TYPE_REMOVE)) {
						if (status.equalsIgnoreCase(Transaction.STATUS_AUTHORIZED)) {
							if (allowRemove(obId)) {
								transactionsById.put(trans.getTransId(), trans);
								idByStamp.put(trans.getTransNum(), trans.getTransId());
							}
						} else if (status.equalsIgnoreCase(Transaction.STATUS_PENDING)) {
							pendingRemovals.put(trans.getTransId(), trans);
							pendingRemoveIds.add(trans.getTransId());
						} else {
							Log.err("SpaceTransactionsData",
									"Status unknown for transID "
											+ trans.getTransId());
						}
					} else if (type.equalsIgnoreCase(Transaction.TYPE_MODIFY)) {
						if (status.equalsIgnoreCase(Transaction.STATUS_AUTHORIZED)) {
							if (allowModify(obId)) {
								transactionsById.put(trans.getTransId(), trans);
								idByStamp.put(trans.getTransNum(), trans.getTransId());
							}
						} else if (status.equalsIgnoreCase(Transaction.STATUS_PENDING)) {
							pendingModifies.put(trans.getTransId(), trans);
							pendingModifyIds.add(trans.getTransId());
						} else {
							Log.err("SpaceTransactionsData",
									"Status unknown for transID "
											+ trans.getTransId());
						}

					}
				}
			} catch (Exception e) {
				Log.err("SpaceTransactionsData",
						"Problems loading space transactions.");
				Log.err("SpaceTransactionsData", e);
			} finally {
				// Errors while closing are ignored so that the connection is still released.
				try {
					if (rs != null) {
						rs.close();
					}
					if (s != null) {
						s.close();
					}
				} catch (Exception ee) {
				} finally {
					pool.releaseConnection(con);
				}
			}
		} else {
			Log.err("SpaceTransactionsData", "NULL space ID for loading Transactions!");
		}
	}
	
	/**
	 * Inserts Transaction record into database.
	 * 
	 * @param trans Transaction
	 */
	protected void insertTransaction(Transaction trans) throws Exception {
		if (spaceId != null) {
			ConnectionManager pool = ConnectionManager.getInstance();
			StringBuffer sb = new StringBuffer();
			sb.append("INSERT INTO TRANSACTIONS (ID, SPACE_ID, OBJECT_ID, TYPE, TRANSACTION_STAMP, COMMITTED_DATE, STATUS) VALUES (?,?,?,?,?,?,?)"); 
			// The connection is taken before the try block, so a failure in getConnection has
			// nothing to release.
			Connection con = pool.getConnection();
			PreparedStatement ps = null;
			try {
				ps = con.prepareStatement(sb.toString());
				ps.setString(1, trans.getTransId());
				ps.setString(2, spaceId);
				ps.setString(3, trans.getObjectId());
				ps.setString(4, trans.getType());
				// A pending transaction has no number yet, so its stamp is stored as SQL NULL.
				// Otherwise the number must parse as a long after trimming: " 42 " becomes 42. A
				// non-numeric value throws NumberFormatException, which is not wrapped.
				if (trans.getTransNum() == null) {
					ps.setNull(5, Types.BIGINT);
				} else {
					ps.setLong(5, Long.parseLong(trans.getTransNum().trim()));
				}
				ps.setTimestamp(6, new Timestamp(trans.getCommitDate().getTime()));
				ps.setString(7, trans.getStatus());
				ps.executeUpdate();
			} catch (SQLException se) {
				Log.err("SpaceTransactionsData", se);
				// Only SQLException is wrapped. The new message carries the SQL text, not the
				// bound values.
				throw new Exception("Problems inserting transaction: " + sb);
			} finally {
				try {
					if (ps != null) {
						ps.close();
					}
				} catch (Exception ee) {
				} finally {
					pool.releaseConnection(con);
				}
			}
		}
	}
	
	/**
	 * Updates a transaction
	 */
	protected void updateTransaction(String transId, String transStamp, String status, Date commitDate) {
		// Without a space id nothing is written and nothing is logged.
		if (spaceId != null) {
			ConnectionManager pool = ConnectionManager.getInstance();
			StringBuffer sb = new StringBuffer();
			sb.append("UPDATE TRANSACTIONS SET TRANSACTION_STAMP = ?, STATUS = ?, COMMITTED_DATE = ? WHERE ID = ?"); 
			try {
				// A null stamp is passed as null and falls through to setString in
				// executePrepared. A null commitDate throws inside the try and is only logged.
				executePrepared(pool, sb.toString(), new Object[] {
						transStamp == null ? null : Long.valueOf(transStamp.trim()), status, new Timestamp(commitDate.getTime()), transId });
			} catch (Exception se) {
				Log.err("SpaceTransactionsData", "Problem updating transaction in database");
				Log.err("SpaceTransactionsData", sb.toString());
				Log.err("SpaceTransactionsData", se);
			}
		}
	}

	/**
	 * Removes a transaction from the database based on its id
	 * 
	 * @param transId String
	 */
	protected void deleteTransaction(String transId) {
		// Unlike the insert and update, this delete runs whether or not spaceId is set.
		ConnectionManager pool = ConnectionManager.getInstance();
		try {
			executePrepared(pool, "DELETE FROM TRANSACTIONS WHERE ID = ?", new Object[] { transId });
		} catch (Exception se) {
			Log.err("SpaceTransactionsData", "Problem removing transactions from database");
			Log.err("SpaceTransactionsData", "DELETE FROM TRANSACTIONS WHERE SPACE_ID = '" + transId + "'");
			Log.err("SpaceTransactionsData", se);
		}
	}

	/**
	 * Clears out all transactions associated with this SpaceTransactions instance.  This should only be called 
	 * if there are no active objects in the space!  Treat this running this method as analogous to forgetting 
	 * all the information associated with a space's current contents.
	 * 
	 * @param spaceId String Must be the space ID this transaction manager is managing (use with care!!)
	 */
	public void clearSpaceTransactions(String spaceId) {
		// Clear maps
		transactionsByObject.clear();
		// Memory is cleared before the database. If the delete then fails, the maps are empty
		// while the rows remain, and they return on the next loadTransactions.
		transactionsById.clear();
		idByStamp.clear();
		ruleCounts.clear();
		pendingAddIds.clear();
		pendingAdds.clear();
		pendingModifyIds.clear();
		pendingModifies.clear();
		pendingRemoveIds.clear();
		pendingRemovals.clear();
		// Clear db
		ConnectionManager pool = ConnectionManager.getInstance();
		try {
			// Deletes by the argument, not by this instance's spaceId field.
			executePrepared(pool, "DELETE FROM TRANSACTIONS WHERE SPACE_ID = ?", new Object[] { spaceId });
		} catch (Exception se) {
			Log.err("SpaceTransactionsData", "Problem removing transactions from database");
			Log.err("SpaceTransactionsData", "DELETE FROM TRANSACTIONS WHERE SPACE_ID = '" + spaceId + "'");
			Log.err("SpaceTransactionsData", se);
		}
	}

	/**
	 * Executes an update statement with the given String and Timestamp parameters.
	 */
	private static void executePrepared(ConnectionManager pool, String sql, Object[] params) throws Exception {
		Connection con = pool.getConnection();
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(sql);
			// Parameters bind by runtime type: Timestamp, Long, and everything else as String,
			// null included. Any other type throws ClassCastException. JDBC positions start at 1,
			// hence i + 1.
			for (int i = 0; i < params.length; i++) {
				if (params[i] instanceof Timestamp) {
					ps.setTimestamp(i + 1, (Timestamp) params[i]);
				} else if (params[i] instanceof Long) {
					ps.setLong(i + 1, ((Long) params[i]).longValue());
				} else {
					ps.setString(i + 1, (String) params[i]);
				}
			}
			ps.executeUpdate();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception ee) {
			} finally {
				pool.releaseConnection(con);
			}
		}
	}
	
	/**
	 * If the rule count is 0, will allow adding new items to the space and will then increment the rule count for
	 * this object. Otherwise it returns false.
	 * 
	 * @return boolean
	 */
	protected abstract boolean allowAdd(String id);
	
	/**
	 * If the rule count is 1, will allow removing this item this space and will then decrement the rule count for
	 * this object. Otherwise it returns false.
	 * 
	 * @return boolean
	 */	
	protected abstract boolean allowRemove(String id);

	protected abstract boolean allowModify(String id);
	
}
