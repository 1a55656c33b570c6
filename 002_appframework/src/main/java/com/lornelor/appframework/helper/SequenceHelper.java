/*
 * Produces primary-key strings for tables from counters kept in a SEQUENCE table, one row per
 * upper-cased table name. generateID optionally prepends a prefix from the configuration key
 * "sequence.id.prefix.<TABLE>" to the number from getSynchronizedSequenceNumber. That method works
 * inside one transaction: it reads the counter, inserts a first row when none exists, or otherwise
 * advances the counter with an UPDATE that only takes effect if SEQNUMBER still holds the value
 * just read, retrying the read-and-write up to 5000 times. The start value and the step come from
 * configuration.
 */
package com.lornelor.appframework.helper;

import com.lornelor.appframework.db.DatabaseManager;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SequenceHelper extends ParentHelper {
	private static final Logger logger = LoggerFactory.getLogger(SequenceHelper.class);
	
	/**
	 * Negative marker returned by getSequenceNumber when the table has no row; generateID rejects
	 * any value below 0.
	 */
	private final long SEQUENCE_NOT_FOUND = -99999L;

	/**
	 * <p>构造函数。</p>
	 * 使用默认的DatabaseManager。
	 */
	public SequenceHelper() {
		super();
	}

	/**
	 * <p>构造函数。</p>
	 * 使用传入的DatabaseManager。
	 * 
	 * @param objBroker 传入的DatabaseManager。
	 */
	public SequenceHelper(DatabaseManager objBroker) {
		super(objBroker);
	}
	
	/**
	 * <p>表主键的生成。</p>
	 * 从数据库中读取表主键，如果表主键操作成功，则该表的序列值按配置的
	 * 步长增加。
	 * 
	 * @param strTableName 表名。
	 * @return 返回表主键。
	 * @throws FWException 获取表主键异常。
	 */
	public String generateID(String strTableName) throws FWException {
		// The result is the prefix followed by the number: prefix "APP" and number 42 give
		// "APP42", and with no prefix configured the result is "42".
		String strIDPrefix = "";

		// 生成表主键前缀。
		String strPrefix = Configuration.get("sequence.id.prefix." +
		                                     strTableName.toUpperCase());

		long lSequenceNumber = getSynchronizedSequenceNumber(strTableName);

		if(lSequenceNumber < 0) {
			throw new FWException("不能生成ID。");
		}

		if(strPrefix != null && strPrefix.length() > 0) {
			strIDPrefix = strPrefix;
		}

		return strIDPrefix + String.valueOf(lSequenceNumber);
	}

	/**
	 * <p>生成表的主键。</p>
	 * <p>如果该表在SEQUENCE表中还没有记录，则插入一条新的记录，否则更新原表ID。更新
	 * 的规则按照配制文件的设定。如果操作不能成功，则重试一定的次数。操作如果成功，
	 * 则退出。</p>
	 * 
	 * @param strTableName 表名。
	 * @return 返回表主键。
	 * @throws FWException 操作异常。
	 */
	protected synchronized long getSynchronizedSequenceNumber(String strTableName) throws FWException {
		long lIDStartValue = Configuration.get("db.sequence.id.start.value", 1);
		long lSynchronizedSequenceNumber = lIDStartValue;
		boolean bFlag = false;
		// 最多尝试的次数。
		int  nCount = 5000;

		try {
			startTransaction();

			// 循环n次，或者直到操作成功为止。
			while(!bFlag && nCount > 0) {
				lSynchronizedSequenceNumber = getSequenceNumber(strTableName);

				// 如果数据库还没有相应表的记录，则插入一条记录。
				if(lSynchronizedSequenceNumber == SEQUENCE_NOT_FOUND) {
					// The 20-character limit is checked only when the first row for a table would
					// be created.
					if(strTableName.length() > 20) {
						lSynchronizedSequenceNumber = -1L;
						logger.error("表名不能大于20个字符！");
						throw new FWException("表名不能大于20个字符！");
					} else {
						bFlag = createNewSequence(strTableName);

						if(bFlag) {
							// The start value returned here is the same value that
							// createNewSequence stores from configuration.
							lSynchronizedSequenceNumber = lIDStartValue;
						}
					}
				} else {
					// On success the returned value is the stored new value. Example: the row
					// holds 41 and the step is 1, so the UPDATE sets 42 only if SEQNUMBER is still
					// 41, and 42 is returned. If the UPDATE fails, the next pass reads the value
					// again and overwrites the local one.
					bFlag = updateSequence(strTableName, lSynchronizedSequenceNumber);
					lSynchronizedSequenceNumber += Configuration.get(
							"db.sequence.id.increment.by", 1);
				}

				nCount--;
			}

			commitTransaction();

			if(nCount <= 0) {
				throw new FWException("不能生成ID。");
			}

			return lSynchronizedSequenceNumber;
		} catch (Exception e) {
			logger.error("获得表键值异常", e);
			rollbackTransaction();
			throw new FWException(e);
		} finally {
			close();
		}
	}

	/**
	 * <p>获取表的主键。</p>
	 * 
	 * @param tableName 表名，不能大于20个字符。
	 * @return 如果数据库还没有该表的记录，则返回负值SEQUENCE_NOT_FOUND；
	 * 否则返回该表的主键值。
	 * @throws FWException 获取主键异常。
	 */
	private long getSequenceNumber(String tableName) throws FWException {

		try {
			String query = "SELECT SEQNUMBER FROM SEQUENCE WHERE SEQNAME = ?";
	        int[] ia = {12};
	        String[] sa = new String[ia.length];
	        sa[0] = tableName.toUpperCase();

	        // The result row is read with fetchNextRow after the prepared query; a null row means
	        // the table has no record yet.
	        getBroker().performPreparedSQL(query, sa, ia);

	        sa = getBroker().fetchNextRow();

	        if(sa==null)
	            return SEQUENCE_NOT_FOUND;
	        else
	            return Long.parseLong(sa[0]);
		} catch (Exception e) {
			logger.error("获取主键值异常。", e);
			throw new FWException(e);
		}
	}

	/**
	 * <p>新增表键值。</p>
	 * <p>在SEQUENCE表中新增加一条表sequence记录。</p>
	 * @param tableName 表名。不能大于20个字符。
	 * @return 新增记录成功，则返回True，否则返回False。
	 * @throws FWException 操作异常。
	 */
    private boolean createNewSequence(String tableName) throws FWException {
    	// Returns true only if exactly one row was inserted; any exception is logged and turned
    	// into false, so the caller's loop reads the counter again.
    	try {
            String query = "INSERT INTO SEQUENCE(SEQNAME, SEQNUMBER) VALUES(?, ?)";
            int[] ia = {12, 4};
            String[] sa = new String[ia.length];
            sa[0] = tableName.toUpperCase();
            sa[1] = Configuration.get("db.sequence.id.start.value");

            boolean flag = false;
            flag = (getBroker().execute(query, sa, ia) == 1);

            return flag;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * <p>更新表键值。</p>
     * <p>只有当前表主键仍为curValue时才更新，以此判断在读取和更新之间
     * 该表的主键是否已被改变。</p>
     * 
     * @param tableName 表名。不能大于20个字符。
     * @param curValue 当前表主键。
     * @return 更新成功，则返回True，否则返回False。
     * @throws FWException 操作异常。
     */
    private boolean updateSequence(String tableName, long curValue) throws FWException {
    	// Example: with curValue 41 and a step of 1, this runs SET SEQNUMBER = 42 WHERE SEQNUMBER
    	// = 41. It returns true only when exactly one row changed; on a zero-row result or an
    	// exception the caller retries.
    	try {
            String query = "UPDATE SEQUENCE SET SEQNUMBER = ? WHERE SEQNAME = ? AND SEQNUMBER = ?";
            int[] ia = {4, 12, 4};
            String[] sa = new String[ia.length];
            sa[0] = "" + (curValue + Long.parseLong(Configuration.get("db.sequence.id.increment.by")));
            sa[1] = tableName.toUpperCase();
            sa[2] = "" + curValue;

            return (getBroker().execute(query, sa, ia) == 1);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Reports the empty nested Sequence class as this helper's data class.
     */
    @Override
    public final Class getDataClass() {
        return SequenceHelper.Sequence.class;
    }
    
    public static class Sequence {
    }
}
