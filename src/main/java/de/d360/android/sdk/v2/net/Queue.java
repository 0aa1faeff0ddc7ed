package de.d360.android.sdk.v2.net;

import android.content.Context;
import android.content.Intent;

import de.d360.android.sdk.v2.sdk.thread.Manager;
import de.d360.android.sdk.v2.storage.SQLHelper;
import de.d360.android.sdk.v2.storage.db.datasource.QueueMessageDataSource;
import de.d360.android.sdk.v2.storage.db.model.QueueMessageModel;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

/**
 * Queue class.
 *
 * Class responsible for managing the SDK event queue
 */
public class Queue {
	private QueueMessageDataSource dataSource = null;
	protected Context context = null;
	private boolean isInitialized = false;

	/**
	 * The holder class creates the singleton on first getInstance, and class initialization makes
	 * that thread-safe.
	 */
	private static class InstanceHolder {
		private static final Queue instance = new Queue();
	}

	/**
	 * Context and data source are captured once. If the SDK context is null at first use, every
	 * method stays a no-op for the life of the process.
	 */
	private Queue() {
		this.context = D360SdkInternalCore.getApplicationContext();
		if (this.context != null) {
			this.dataSource = QueueMessageDataSource.getInstance();
		}

		if (dataSource != null) {
			this.isInitialized = true;
		}
	}

	public static Queue getInstance() {
		// Each getInstance call asks SQLHelper to open the database connection again.
		InstanceHolder.instance.openDbConnection();
		return InstanceHolder.instance;
	}

	/**
	 * Opening database connection
	 */
	protected void openDbConnection() {
		if (this.isInitialized) {
			SQLHelper.getInstance().openDbConnection();
		}
	}

	/**
	 * Starting queue
	 */
	public void start(){
		if(this.isInitialized){
			// Sent messages are cleared before the next one is fetched.
			dataSource.clearSentQueueMessages();

			boolean hasInternetConnection = RequestUtils.hasInternetConnection();
			if(hasInternetConnection){
				QueueMessageModel elem = this.getNextQueuedMessage();
				if(elem != null){
					D360Log.i("(Queue#start()) Has some queue messages, processing");
					// Only one message is dispatched here. The request service then sends every
					// sendable message.
					this.addToHttpQueue(elem);
				}
			}
		}
	}

	/**
	 * Getting first element from the queue
	 * 
	 * @return Message object
	 */
	public synchronized QueueMessageModel getNextQueuedMessage(){
		QueueMessageModel message = null;
		if(this.isInitialized){
			message = dataSource.getNextQueueMessage();
		}
		return message;
	}

	/**
	 * Updating queue message
	 * 
	 * @param object Message object
	 * 
	 * @return Updated message object
	 */
	public synchronized QueueMessageModel updateQueueMessage(QueueMessageModel object){
		QueueMessageModel resultModel = null;
		if(this.isInitialized){
			resultModel = dataSource.updateQueueMessage(object);
		}
		return resultModel;
	}

	/**
	 * Deleting the queue message
	 * 
	 * @param object Message object
	 * 
	 * @return int Result of the delete
	 */
	public synchronized int deleteQueueMessage(QueueMessageModel object){
		int resultFlag = 0;
		if(this.isInitialized){
			resultFlag = dataSource.deleteQueueMessage(object);
		}
		return resultFlag;
	}

	/**
	 * Getting message from the queue with selected ID
	 * 
	 * @param id Message id
	 * 
	 * @return Message object
	 */
	public synchronized QueueMessageModel getQueuedMessage(long id){
		QueueMessageModel result = null;
		if(this.isInitialized){
			result = dataSource.findOne(id);
		}
		return result;
	}

	/**
	 * Adding to HTTP queue
	 * 
	 * @param message Message object
	 */
	public void addToHttpQueue(QueueMessageModel message) {
		if (this.isInitialized) {
			// While the queue is being processed no service is started, and the message stays
			// stored for a later run.
			if (!Manager.getInstance().isRunning("requestServiceForRequest")) {
				Intent intent = null;

				if (message != null) {
					intent = new Intent(D360SdkInternalCore.getApplicationContext(), D360RequestService.class);
					intent.putExtra(D360RequestService.QUEUE_ID, message.getId());
					// The action goes in as an extra rather than as the intent action.
					// D360RequestService falls back to that extra.
					intent.putExtra("action", D360RequestService.ACTION_KEY_SEND_EVENT);
				}

				if (D360SdkInternalCore.getApplicationContext() != null) {
					if (intent != null) {
						D360Log.i("(Queue#addToHttpQueue()) Starting request service");
						D360SdkInternalCore.getApplicationContext().startService(intent);
					}
				}
			}
		}
	}

	/**
	 * Adding message to the queue
	 * 
	 * @param uri Request URI
	 * @param method Request method
	 * @param payload Request parameters
	 */
	public void addToHttpQueue(String uri, String method, String payload){
		if(this.isInitialized){
			// The message is stored before dispatch, so it remains queued if no service is
			// started.
			QueueMessageModel queueMessage = dataSource.createQueueMessage(uri, method, payload);
			if(queueMessage != null){
				D360Log.i("(Queue#addToQueue()) Queue object created: "+queueMessage.toString());
				this.addToHttpQueue(queueMessage);
			}
			else{
				D360Log.e("(Queue#addToHttpQueue()) Can't send ");
			}
		}
	}
}
