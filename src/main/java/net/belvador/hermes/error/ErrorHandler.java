package net.belvador.hermes.error;

import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Keeps track of error records of a specific HERMES session. Feature list: 
 * Optionally log all records into external logger (e.g. in order to 
 * console or a log file). 
 */
public class ErrorHandler { 

	private List<ErrorRecord> records = new Vector<ErrorRecord>(); 
	/**
	 * Highest record index handed out by getRecord or set by markAsRead; -1 means nothing read
	 * yet. Records after this index count as new.
	 */
	private int latestReturnedIndex = -1; 
	private Logger logger; 
	
	/**
	 * Default constructor. 
	 */
	public ErrorHandler() { }
	
	/**
	 * Constructor with initialized log. 
	 * @param aLogger log
	 */
	public ErrorHandler(Logger aLogger) { 
		logger = aLogger;
	}
	
	/**
	 * Returns number of error entries. 
	 * @return number of error entries
	 */
	public synchronized int getEntryCount() { 
		return records.size();
	}
	
	/**
	 * Returns specific error record. 
	 * @param index entry index
	 * @return error record
	 */
	public synchronized ErrorRecord getRecord(int index) { 
		ErrorRecord record = records.get(index);
		// Math.max keeps the mark from moving back, so rereading an earlier record never makes
		// later ones look unread again.
		latestReturnedIndex = Math.max(index, latestReturnedIndex);
		return record;
	}
	
	/**
	 * Adds new error record (and logs it, if logger available). 
	 * @param record error record
	 */
	public synchronized void add(ErrorRecord record) { 
		records.add(record);
		if (logger != null)
			logger.log(record);
	}
	
	/**
	 * Returns true, if no errors entries exist. 
	 * @return no errors, yes/no
	 */
	public synchronized boolean isEmpty() { 
		return records.isEmpty();
	}
	
	/**
	 * Returns true, if error records exist and are not yet marked
	 * as read. 
	 * @return new entries available, yes/no
	 */
	public synchronized boolean hasNewRecords() { 
		// Example: 3 records with index 1 read gives 1 < 2, so true; after reading index 2 it is
		// false.
		return (latestReturnedIndex < records.size() - 1);
	}
	
	/**
	 * Returns index of the latest record marked as read (-1 if none). 
	 * @return latest read record index
	 */
	public synchronized int getFirstUnread() { 
		// Returns the last read index, not the first unread one; add 1 to get the first unread.
		return latestReturnedIndex;
	}
	
	/**
	 * Marks all records as read. 
	 */
	public synchronized void markAsRead() { 
		// On an empty list this yields -1, the same state as after clear.
		latestReturnedIndex = records.size() - 1; 
	}
	
	/**
	 * Clears error handler records. 
	 */
	public synchronized void clear() { 
		records.clear(); 
		// Resetting the mark lets records added after clear count as new again.
		latestReturnedIndex = -1; 
	}
	
	/**
	 * Returns used logger (if any). 
	 * @return logger or NULL
	 */
	public synchronized Logger getLogger() { 
		return logger;
	}
	
	/**
	 * Sets logger. 
	 * @param aLogger new logger (or NULL)
	 */
	public synchronized void setLogger(Logger aLogger) { 
		logger = aLogger;
	}
	
	/**
	 * Dummy error handler which does nothing when a record 
	 * is added. Hence, <i>NULL-safe</i>. 
	 */
	public final static ErrorHandler DUMMY_HANDLER = new ErrorHandler() { 
		
		// Records are dropped and never logged, so the entry count stays 0 and hasNewRecords stays
		// false.
		@Override
		public synchronized void add(ErrorRecord record) { 
			/* does nothing */ 
		};
	};

}
