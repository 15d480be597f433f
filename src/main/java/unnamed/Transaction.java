package unnamed;

import com.calsavan.util.HashGenerator;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A request to add, remove or modify one object in one space, and the stamp the space gives it
 * once authorized. Status and type strings are compared ignoring case throughout.
 */
public class Transaction {
	// Status
	/**
	 * Status code indicating this Transaction is not complete yet.
	 */
	public static final String STATUS_PENDING = "PENDING";
	/**
	 * Status code indicating this Transaction has completed.
	 */
	public static final String STATUS_AUTHORIZED = "AUTHORIZED";
	/**
	 * Status code indicating the status of this Transaction could not be determined.
	 */
	public static final String STATUS_UNKNOWN = "UNKNOWN";
	
	// Collection access + types 
	public static final String ELEMENT_TRANSACTION = "TRANSACTION";
	
	public static final String TYPE_ADD = "ADD";
	public static final String TYPE_REMOVE = "REMOVE";
	public static final String TYPE_MODIFY = "MODIFY";
	
	public static final String ATTR_OBJECT_ID = "OBJECT_ID";
	public static final String ATTR_TRANS_ID = "TRANS_ID";
	public static final String ATTR_STATUS = "STATUS";
	public static final String ATTR_TRANS_NUM = "TRANS_NUM";
	public static final String ATTR_SPACE_ID = "SPACE_ID";
	public static final String ATTR_COMMIT_DATE = "COMMIT_DATE";
	public static final String ATTR_TYPE = "TYPE";
		
	private String transId;
	private String objectId;
	private String status;
	private String transNum;
	private String spaceId;
	private String type;
	private Date committedDate;
	
	/**
	 * Starts false. This class never sets it and only reports it through isConsumed.
	 */
	protected boolean consumed = false;

	/**
	 * Constructs a pending transaction with a unique transation id.  This represents a transaction request
	 * that has not yet been completed.
	 * 
	 * @param objectId String
	 * @param spaceId String
	 */
	public Transaction(String objectId, String spaceId) {
		this.objectId = objectId;
		this.spaceId = spaceId;
		// generateId reads objectId and spaceId, so both must be assigned first. Otherwise the
		// hash input would hold "null" for each.
		transId = generateId();
		// A pending transaction still gets a commit date, because toElement and the database
		// insert both call getTime on it.
		committedDate = new Date();
		status = STATUS_PENDING;
	}

	/**
	 * Constructs an authorized transaction with a unique transaction id and specified transaction stamp.
	 * This represents an actual transaction with a timestamp.  This value is from the space's perspective, it
	 * could very well differ from the agent's perspective.
	 * 
	 * @param objectId String
	 * @param spaceId String
	 * @param transStamp String
	 */
	public Transaction(String objectId, String spaceId, String transStamp) {
		this.objectId = objectId;
		this.spaceId = spaceId;
		transId = generateId();
		// Unlike the pending constructor, the stamp is known up front, so authorize is not needed
		// afterwards.
		transNum = transStamp;
		committedDate = new Date();
		status = STATUS_AUTHORIZED;
	}
	/**
	 * This is the full constructor and can be used to create any transactional state.  
	 * 
	 * @param objectId String
	 * @param spaceId String
	 * @param transNum String
	 * @param transId String
	 * @param commitDate Date
	 * @param status String
	 * @param type String
	 */
	public Transaction(String objectId, String spaceId, String transNum, String transId, Date commitDate, String status, String type) {
		this.objectId = objectId;
		this.spaceId = spaceId;
		this.transId = transId;
		this.transNum = transNum;
		this.status = status;
		this.committedDate = commitDate;
		this.type = type;
	}
	
	/**
	 * Initialize a Transaction using an XML element.
	 * 
	 * @param element org.w3c.dom.Element
	 */
	public Transaction(Element element) {
		// If the tag is not TRANSACTION, every field stays null, including status. isPending,
		// isAuthorized and toElement would then throw NullPointerException.
		String elName =  element.getTagName();
		if (elName.equalsIgnoreCase(ELEMENT_TRANSACTION)) {
			objectId = element.getAttribute(ATTR_OBJECT_ID);
			type = element.getAttribute(ATTR_TYPE);
			spaceId = element.getAttribute(ATTR_SPACE_ID);
			status = element.getAttribute(ATTR_STATUS);
			transId = element.getAttribute(ATTR_TRANS_ID);
			if (status.equalsIgnoreCase(STATUS_AUTHORIZED)) {
				String tempStr = element.getAttribute(ATTR_COMMIT_DATE);
				if (tempStr != null) {
					// COMMIT_DATE holds epoch milliseconds as written by toElement. A non-numeric
					// value throws NumberFormatException out of the constructor.
					committedDate = new Date(Long.parseLong(tempStr));
				}
				transNum = element.getAttribute(ATTR_TRANS_NUM);				
			} else {
				// A non-authorized transaction takes the receiving side's current time rather than
				// the sender's, and transNum stays null.
				committedDate = new Date();
			}
			
		}
	}

	/**
	 * Creates a org.w3c.dom.Element representing this transaction that can be sent correctly to another
	 * server or process.
	 * 
	 * @param doc org.w3c.dom.Document
	 * @return Element
	 */
	public Element toElement(Document doc) {
		Element el = doc.createElement(ELEMENT_TRANSACTION);
		el.setAttribute(ATTR_OBJECT_ID, objectId);
		el.setAttribute(ATTR_TYPE, type);
		el.setAttribute(ATTR_SPACE_ID, spaceId);
		// The date travels as epoch milliseconds. For example, one second after the epoch is
		// written as "1000", which the Element constructor parses back.
		el.setAttribute(ATTR_COMMIT_DATE, String.valueOf(committedDate.getTime()));
		el.setAttribute(ATTR_STATUS, status);
		el.setAttribute(ATTR_TRANS_ID, transId);
		// TRANS_NUM is written only for an authorized transaction that has a number. This mirrors
		// the reading side, which reads it only when the status is AUTHORIZED.
		if (status.equalsIgnoreCase(STATUS_AUTHORIZED)) {
			if (transNum != null) {
				el.setAttribute(ATTR_TRANS_NUM, transNum);
			}
		}
		return el;
	}
	
	public String getObjectId() {
		return objectId;
	}
	
	public String getTransId() {
		return transId;
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getTransNum() {
		return transNum;
	}
	
	public String getType() {
		return type;
	}
	
	public Date getCommitDate() {
		return committedDate;
	}
	
	/**
	 * Returns true if this transaction's status is Transaction.STATUS_PENDING
	 * 
	 * @return boolean
	 */
	public boolean isPending() {
		return status.equalsIgnoreCase(STATUS_PENDING);
	}
	
	/**
	 * Returns true if this transaction's status is Transaction.STATUS_AUTHORIZED.
	 * 
	 * @return boolean
	 */
	public boolean isAuthorized() {
		return status.equalsIgnoreCase(STATUS_AUTHORIZED);
	}
	
	/**
	 * Modifies this transaction's status to Transaction.STATUS_AUTHORIZED and
	 * indicates the transaction's position in the transaction series.
	 * If a transaction number is already set, the status becomes Transaction.STATUS_UNKNOWN.
	 * 
	 * @param transNum String
	 * @return boolean
	 */
	protected boolean authorize(String transNum) {
		// A number can be set only once. A second call keeps the first number, sets status to
		// UNKNOWN and returns false.
		if (this.transNum == null) {
			this.transNum = transNum;
			status = STATUS_AUTHORIZED;
			return true;
		} else {
			status = STATUS_UNKNOWN;
			return false;
		}
	}
	
	/**
	 * Generates a transaction id from the object id, space id, current time and hash code.
	 * 
	 * @return String
	 */
	private String generateId() {
		// The current time and this.hashCode are mixed in so that two transactions for the same
		// object and space usually get different ids.
		return HashGenerator.fastSHAStringHash(objectId + spaceId + System.currentTimeMillis() + this.hashCode());
	}
	
	/**
	 * Marks this transaction as an add request
	 */
	protected void markAsAdd() {
		type = TYPE_ADD;
	}
	
	/**
	 * Marks this transaction as a remove request.
	 */
	protected void markAsRemove() {
		type = TYPE_REMOVE;
	}
	
	protected void markAsModify() {
		type = TYPE_MODIFY;
	}	
	
	protected boolean isConsumed() {
		return this.consumed;
	}

	
}
