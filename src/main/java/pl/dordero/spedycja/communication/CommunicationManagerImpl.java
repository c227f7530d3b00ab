/*
 * Connects the app's local data store to a server that exchanges XML protocol messages over an
 * XMPP chat connection. Outgoing actions such as acknowledging or denying an order, or setting a
 * status, first update local records and then go through sendDorderoMessage. That method stores a
 * copy of each non-ack message as a QueuedMessage before sending it, and the copy stays until a
 * matching AckMessage arrives; resendUndeliveredPackages sends again any copy older than 30
 * seconds. Incoming messages are acknowledged at once, deduplicated by msgId and dispatched by
 * type to methods that rewrite orders, status lists or configuration, then broadcast an intent.
 * Image and signature files are queued separately and uploaded over HTTP one per call.
 */
package pl.dordero.spedycja.communication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

import pl.dordero.spedycja.R;
import pl.dordero.spedycja.background.ConnectionServiceError;
import pl.dordero.spedycja.background.ConnectionServiceObserver;
import pl.dordero.spedycja.background.ConnectionServiceStatus;
import pl.dordero.spedycja.model.AbstractLoad;
import pl.dordero.spedycja.model.Cargo;
import pl.dordero.spedycja.model.Checkbox;
import pl.dordero.spedycja.model.Comment;
import pl.dordero.spedycja.model.CurrentRoadStatus;
import pl.dordero.spedycja.model.DataStore;
import pl.dordero.spedycja.model.Image;
import pl.dordero.spedycja.model.Load;
import pl.dordero.spedycja.model.Option;
import pl.dordero.spedycja.model.Options;
import pl.dordero.spedycja.model.Order;
import pl.dordero.spedycja.model.OrderComment;
import pl.dordero.spedycja.model.OrderStatus;
import pl.dordero.spedycja.model.QueuedFile;
import pl.dordero.spedycja.model.QueuedMessage;
import pl.dordero.spedycja.model.RecievedMessage;
import pl.dordero.spedycja.model.RoadStatus;
import pl.dordero.spedycja.model.Signature;
import pl.dordero.spedycja.model.Unload;
import pl.dordero.spedycja.protocol.AbstractLoadMessage;
import pl.dordero.spedycja.protocol.AckMessage;
import pl.dordero.spedycja.protocol.CargoMessage;
import pl.dordero.spedycja.protocol.ConfigurationMessage;
import pl.dordero.spedycja.protocol.DorderoMessage;
import pl.dordero.spedycja.protocol.LoadMessage;
import pl.dordero.spedycja.protocol.OrderAckMessage;
import pl.dordero.spedycja.protocol.OrderDeleteMessage;
import pl.dordero.spedycja.protocol.OrderDenyMessage;
import pl.dordero.spedycja.protocol.OrderEditMessage;
import pl.dordero.spedycja.protocol.OrderNewMessage;
import pl.dordero.spedycja.protocol.OrderTerminateMessage;
import pl.dordero.spedycja.protocol.RoadAckMessage;
import pl.dordero.spedycja.protocol.RoadStatusListMessage;
import pl.dordero.spedycja.protocol.RoadStatusMessage;
import pl.dordero.spedycja.protocol.UnloadMessage;

public class CommunicationManagerImpl implements CommunicationManager,
		ConnectionServiceObserver {

	private final Logger log = Logger.getLogger(this.getClass());

	private DataStore dataStore;

	private XMPPConnection connection;

	private Context context;

	/**
	 * Recipient of every outgoing chat packet. It is read from shared preferences only in the
	 * constructor, so a later change to that preference is not seen by this instance; it is "" if
	 * the preference was never set.
	 */
	private String protocolJid;

	/**
	 * Per-message counter used in ids. It is incremented before use, so the first id gets 1001;
	 * after 9999 the increment gives 10000, which resets it to 1000. It therefore always has four
	 * digits.
	 */
	private int salt = 1000;

	/**
	 * Lock shared by processAckMessage and findQueuedMessagesToResend, so that deleting an
	 * acknowledged message cannot run in the middle of selecting and restamping the resend batch.
	 */
	private Object ackMessageMutex = new Object();

	private String deviceUUID;

	/**
	 * Set lazily to the creation time in milliseconds, as a string, on the first call and fixed
	 * for the life of the instance. Its only caller here is the synchronized generateUniqueMsgId,
	 * which keeps the lazy set from racing.
	 */
	private String getDeviceUUID() {
		if (deviceUUID == null) {
			deviceUUID = "" + new Date().getTime();
		}
		return deviceUUID;
	}

	/**
	 * Builds an id by concatenating the current milliseconds, the four-digit salt and the device
	 * value. For time T with salt 1001 the id is the digits of T, then "1001", then the device
	 * digits. Calls within the same millisecond differ by salt, and synchronized keeps each
	 * increment-and-read atomic.
	 */
	private synchronized String generateUniqueMsgId() {
		salt++;
		if (salt > 9999) {
			salt = 1000;
		}
		return "" + new Date().getTime() + salt + getDeviceUUID();
	}

	/**
	 * Gets the data store for this context and keeps the connection and context for all later
	 * sends and broadcasts.
	 */
	public CommunicationManagerImpl(Context context, XMPPConnection connection) {
		this.dataStore = DataStore.instanceForContext(context);
		this.connection = connection;
		this.context = context;

		SharedPreferences prefs = context.getSharedPreferences(context
				.getResources().getString(R.string.dordero_spedycja_prefs),
				Context.MODE_PRIVATE);
		protocolJid = prefs.getString(
				context.getResources().getString(R.string.prefs_protocol_jid),
				"");
	}

	/**
	 * Resends the stored XML body unchanged, so the msgId is the same as on the first send and the
	 * receiver can drop the duplicate. It calls connection.sendPacket directly rather than
	 * sendDorderoMessage, so no second queue row is created.
	 */
	public void resendUndeliveredPackages() {
		List<QueuedMessage> queuedMessages = findQueuedMessagesToResend();

		for (QueuedMessage queuedMessage : queuedMessages) {
			log.debug("Resending dordero message with body: "
					+ queuedMessage.body);

			Message msg = new Message(protocolJid, Message.Type.chat);
			msg.setBody(queuedMessage.body);

			connection.sendPacket(msg);
		}
	}

	/**
	 * Reads one byte at a time through a buffer until read returns -1, then decodes all bytes with
	 * ByteArrayOutputStream.toString, which uses the platform default charset. The stream is not
	 * closed here.
	 */
	public static String readInputStreamAsString(InputStream in)
			throws IOException {

		BufferedInputStream bis = new BufferedInputStream(in);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		for (int result = bis.read(); result != -1; result = bis.read()) {
			buf.write(result);
		}

		return buf.toString();

	}

	/**
	 * Handles at most one file per call, the first one returned by findQueuedFilesToSend. The
	 * isSending flag is persisted before any network work starts. The file's row is deleted only
	 * after a confirmed upload; on every other path the flag is cleared again.
	 */
	public void resendUndeliveredFiles() {
		SharedPreferences prefs = context.getSharedPreferences(context
				.getResources().getString(R.string.dordero_spedycja_prefs),
				Context.MODE_PRIVATE);

		// Read on every call, so a changed upload URL takes effect on the next attempt; it is ""
		// when unset.
		String uploadUrl = prefs.getString(
				context.getResources().getString(R.string.prefs_upload_url),
				"");

		List<QueuedFile> queuedFiles = dataStore.findQueuedFilesToSend();

		// A null or empty queue means nothing is sent and no row is touched.
		if (queuedFiles != null && queuedFiles.size() > 0) {

			QueuedFile queuedFile = queuedFiles.get(0);
			queuedFile.isSending = true;
			dataStore.updateQueuedFile(queuedFile);

			// send multipart
			HttpClient httpClient = new DefaultHttpClient();
			try {
				File file = new File(queuedFile.path.replace("file://", ""));

				HttpPost httpPost = new HttpPost(uploadUrl);
				MultipartEntity reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);

				// With a filename, the form part "file" is sent under that name with content type
				// image/jpeg. Without one, FileBody uses the library's defaults for name and type.
				if (queuedFile.filename != null) {
					reqEntity.addPart(new FormBodyPart("file", new FileBody(
							file, queuedFile.filename, "image/jpeg", null)));
				} else {
					reqEntity.addPart(new FormBodyPart("file", new FileBody(
							file)));
				}

				httpPost.setEntity(reqEntity);
				HttpResponse resp = httpClient.execute(httpPost);

				// An upload counts as successful only if the status is 200 and the body contains
				// the text "OK" with its quotes. For example {"status":"OK"} passes, while a 200
				// response without that text is treated as a refusal.
				if (resp.getStatusLine().getStatusCode() == 200) {
					String body = readInputStreamAsString(resp.getEntity()
							.getContent());
					if (body.contains("\"OK\"")) {
						// The return still runs the finally block, so the client is shut down
						// before the method exits.
						dataStore.deleteQueuedFileById(queuedFile._id);
						return;
					}

				}

			} catch (Exception e) {
				// Handled below, as a refused upload is.
			} finally {
				// Runs on every path, including the early return and exceptions, so each call's
				// DefaultHttpClient releases its connections.
				httpClient.getConnectionManager().shutdown();
			}
			// On a refusal or any exception the flag is cleared so the file becomes eligible for
			// a later attempt.
			queuedFile.isSending = false;
			dataStore.updateQueuedFile(queuedFile);

		}

	}

	/**
	 * The copy is queued before sendPacket. If sending throws or the packet is lost, the
	 * QueuedMessage row already exists, and resendUndeliveredPackages picks it up once 30 seconds
	 * have passed. AckMessages are sent but never queued.
	 */
	public void sendDorderoMessage(DorderoMessage message) {
		dorderoMessageSent(message); // kopia do zapisu na kolejne wysylki

		// This is the same XML string that dorderoMessageSent stores, so a resend is identical to
		// the first send.
		String messageBody = message.toXmlString();

		log.debug("Sending dordero message with body: " + messageBody);

		Message msg = new Message(protocolJid, Message.Type.chat);
		msg.setBody(messageBody);

		connection.sendPacket(msg);
	}

	/**
	 * Marks the order IN_PROGRESS and saves it before sending. Local state changes without waiting
	 * for any reply from the server.
	 */
	@Override
	public void acknowledge(Order order) {
		OrderAckMessage ackMessage = new OrderAckMessage();
		ackMessage.msgId = generateUniqueMsgId();
		ackMessage.timestamp = new Date().getTime();
		ackMessage.orderId = order.orderId;

		order.status = OrderStatus.IN_PROGRESS.getIndex();
		dataStore.updateOrder(order);

		sendDorderoMessage(ackMessage);
	}

	/**
	 * Saves the current status as previousStatus before switching to FINISH_REQUESTED.
	 * processOrderTerminateMessage restores that saved value when the server answers with
	 * terminate=false.
	 */
	@Override
	public void deny(Order order, String comment) {
		OrderDenyMessage denyMessage = new OrderDenyMessage();
		denyMessage.msgId = generateUniqueMsgId();
		denyMessage.timestamp = new Date().getTime();
		denyMessage.orderId = order.orderId;
		denyMessage.comment = comment;

		order.previousStatus = order.status;
		order.status = OrderStatus.FINISH_REQUESTED.getIndex();
		dataStore.updateOrder(order);

		sendDorderoMessage(denyMessage);
	}

	/**
	 * Does exactly what deny does: it builds an OrderDenyMessage with the comment and sets
	 * FINISH_REQUESTED with previousStatus saved.
	 */
	@Override
	public void terminate(Order order, String comment) {
		OrderDenyMessage denyMessage = new OrderDenyMessage();
		denyMessage.msgId = generateUniqueMsgId();
		denyMessage.timestamp = new Date().getTime();
		denyMessage.orderId = order.orderId;
		denyMessage.comment = comment;

		order.previousStatus = order.status;
		order.status = OrderStatus.FINISH_REQUESTED.getIndex();
		dataStore.updateOrder(order);

		sendDorderoMessage(denyMessage);
	}

	@Override
	public void setCurrentOrderStatus(RoadStatus status) {
		// The path is built from the leaf up to the root. For example, a leaf "Unloading" whose
		// parent "On route" has no positive dbParentStatusId gives "Unloading > " in the loop,
		// then "On route > Unloading > " after the root is added. Trimming the last three
		// characters gives "On route > Unloading". The loop stops at the first status whose
		// dbParentStatusId is not positive.
		String roadStatusReadablePath = "";
		RoadStatus roadStatusOnPathToRoot = status;
		// budowanie sciezki powrotnej od statusu-liscia do rootowego
		while (roadStatusOnPathToRoot.dbParentStatusId > 0) {
			roadStatusReadablePath =
					roadStatusOnPathToRoot.statusName + " > " + roadStatusReadablePath;
			roadStatusOnPathToRoot =
					dataStore.getRoadStatus(roadStatusOnPathToRoot.dbParentStatusId);
		}
		// dodanie statusu rootowego do sciezki
		roadStatusReadablePath =
				roadStatusOnPathToRoot.statusName + " > " + roadStatusReadablePath;
		// obciecie ostatniego separatora " > "
		roadStatusReadablePath =
				roadStatusReadablePath.substring(0, roadStatusReadablePath.length() - 3);

		// upadatowanie informacji o biezacym statusie
		CurrentRoadStatus currentRoadStatus =
				dataStore.getCurrentRoadStatusForOrderId(status.orderId);
		// The current-status record is kept per order here. A new record starts with an empty
		// operator comment. An existing one first moves its current id into previousRoadStatusId,
		// which is the value processRoadAckMessage restores on a rejection.
		if (currentRoadStatus == null) {
			currentRoadStatus = new CurrentRoadStatus();
			// Stores the local row id _id, while the outgoing message carries statusId instead.
			currentRoadStatus.currentRoadStatusId = status._id;
			currentRoadStatus.isWaitingForApproval = status.confirmation;
			currentRoadStatus.lastOperatorComment = "";
			currentRoadStatus.userReadablePath = roadStatusReadablePath;
			currentRoadStatus.orderId = status.orderId;

			dataStore.insertCurrentRoadStatus(currentRoadStatus);
		} else {
			currentRoadStatus.previousRoadStatusId =
					currentRoadStatus.currentRoadStatusId;
			currentRoadStatus.currentRoadStatusId = status._id;
			currentRoadStatus.isWaitingForApproval = status.confirmation;
			currentRoadStatus.userReadablePath = roadStatusReadablePath;
			currentRoadStatus.orderId = status.orderId;

			dataStore.updateCurrentRoadStatus(currentRoadStatus);
		}

		// Each image with a non-empty path becomes a QueuedFile for resendUndeliveredFiles; null
		// or empty paths are skipped. Files are queued before the status message is sent, so the
		// upload runs on its own retry cycle, independent of the chat message.
		for (Iterator<RoadStatus.RoadStatusImages> iterator =
				status.imagesValues.iterator(); iterator.hasNext();) {
			RoadStatus.RoadStatusImages img = iterator.next();

			if (img.imagePath != null && img.imagePath.length() > 0) {
				QueuedFile queuedFile = new QueuedFile();
				queuedFile.path = img.imagePath;
				queuedFile.filename = img.imageUploadFilename;
				dataStore.insertQueuedFile(queuedFile);
			}

		}

		// Signatures are queued the same way as images, with their upload filename.
		for (Iterator<RoadStatus.RoadStatusSignatures> iterator =
				status.signaturesValues.iterator(); iterator.hasNext();) {
			RoadStatus.RoadStatusSignatures sign = iterator.next();

			if (sign.signaturePath != null && sign.signaturePath.length() > 0) {
				QueuedFile queuedFile = new QueuedFile();
				queuedFile.path = sign.signaturePath;
				queuedFile.filename = sign.signatureUploadFilename;
				dataStore.insertQueuedFile(queuedFile);
			}

		}

		// The message carries the orderId field of the row that getOrder returns for
		// status.orderId, not status.orderId itself.
		Order order = dataStore.getOrder(status.orderId);

		// wysylanie obiektu
		RoadStatusMessage roadStatusMessage = new RoadStatusMessage();
		roadStatusMessage.msgId = generateUniqueMsgId();
		roadStatusMessage.timestamp = new Date().getTime();
		roadStatusMessage.statusId = status.statusId;
		roadStatusMessage.statusName = status.statusName;
		roadStatusMessage.statusPath = roadStatusReadablePath;
		roadStatusMessage.confirmation = status.confirmation;
		roadStatusMessage.checkboxValues = status.checkboxValues;
		roadStatusMessage.optionsValues = status.optionsValues;
		roadStatusMessage.commentValues = status.commentValues;
		roadStatusMessage.imagesValues = status.imagesValues;
		roadStatusMessage.signaturesValues = status.signaturesValues;
		// Marks this status as belonging to an order. setCurrentRoadStatus leaves this flag alone
		// and sends objectId and statusListId instead.
		roadStatusMessage.isForOrder = true;
		roadStatusMessage.orderId = order.orderId;

		sendDorderoMessage(roadStatusMessage);
	}
	
	/**
	 * Variant of setCurrentOrderStatus that is not tied to an order. The path is built the same
	 * way, but it uses the single record from getCurrentRoadStatus, sets orderId to -1, and adds
	 * objectId and statusListId taken from preferences.
	 */
	@Override
	public void setCurrentRoadStatus(RoadStatus roadStatus) {
		String roadStatusReadablePath = "";
		RoadStatus roadStatusOnPathToRoot = roadStatus;
		// budowanie sciezki powrotnej od statusu-liscia do rootowego
		while (roadStatusOnPathToRoot.dbParentStatusId > 0) {
			roadStatusReadablePath =
					roadStatusOnPathToRoot.statusName + " > " + roadStatusReadablePath;
			roadStatusOnPathToRoot =
					dataStore.getRoadStatus(roadStatusOnPathToRoot.dbParentStatusId);
		}
		// dodanie statusu rootowego do sciezki
		roadStatusReadablePath =
				roadStatusOnPathToRoot.statusName + " > " + roadStatusReadablePath;
		// obciecie ostatniego separatora " > "
		roadStatusReadablePath =
				roadStatusReadablePath.substring(0, roadStatusReadablePath.length() - 3);

		SharedPreferences prefs = context.getSharedPreferences(context
				.getResources().getString(R.string.dordero_spedycja_prefs),
				Context.MODE_PRIVATE);
		// Both ids are written to preferences by processRoadStatusListMessage; until a status list
		// has arrived they read as "".
		String objectId = prefs.getString(
				context.getResources().getString(R.string.prefs_object_id), "");
		String statusListId = prefs.getString(
				context.getResources().getString(R.string.prefs_status_list_id),
				"");
		
		// upadatowanie informacji o biezacym statusie
		CurrentRoadStatus currentRoadStatus = dataStore.getCurrentRoadStatus();
		if (currentRoadStatus == null) {
			currentRoadStatus = new CurrentRoadStatus();
			currentRoadStatus.currentRoadStatusId = roadStatus._id;
			currentRoadStatus.isWaitingForApproval = roadStatus.confirmation;
			currentRoadStatus.lastOperatorComment = "";
			currentRoadStatus.userReadablePath = roadStatusReadablePath;
			currentRoadStatus.statusListId = statusListId;
			// -1 marks the record as not belonging to any order.
			currentRoadStatus.orderId = -1;

			dataStore.insertCurrentRoadStatus(currentRoadStatus);
		} else {
			currentRoadStatus.previousRoadStatusId =
					currentRoadStatus.currentRoadStatusId;
			currentRoadStatus.currentRoadStatusId = roadStatus._id;
			currentRoadStatus.isWaitingForApproval = roadStatus.confirmation;
			currentRoadStatus.userReadablePath = roadStatusReadablePath;
			currentRoadStatus.statusListId = statusListId;
			currentRoadStatus.orderId = -1;

			dataStore.updateCurrentRoadStatus(currentRoadStatus);
		}

		for (Iterator<RoadStatus.RoadStatusImages> iterator =
				roadStatus.imagesValues.iterator(); iterator.hasNext();) {
			RoadStatus.RoadStatusImages img = iterator.next();

			if (img.imagePath != null && img.imagePath.length() > 0) {
				QueuedFile queuedFile = new QueuedFile();
				queuedFile.path = img.imagePath;
				queuedFile.filename = img.imageUploadFilename;
				dataStore.insertQueuedFile(queuedFile);
			}

		}

		for (Iterator<RoadStatus.RoadStatusSignatures> iterator =
				roadStatus.signaturesValues.iterator(); iterator.hasNext();) {
			RoadStatus.RoadStatusSignatures sign = iterator.next();

			if (sign.signaturePath != null && sign.signaturePath.length() > 0) {
				QueuedFile queuedFile = new QueuedFile();
				queuedFile.path = sign.signaturePath;
				queuedFile.filename = sign.signatureUploadFilename;
				dataStore.insertQueuedFile(queuedFile);
			}

		}

		// Unlike the order variant, this message carries objectId and statusListId and does not
		// set isForOrder.
		RoadStatusMessage roadStatusMessage = new RoadStatusMessage();
		roadStatusMessage.msgId = generateUniqueMsgId();
		roadStatusMessage.objectId = objectId;
		roadStatusMessage.timestamp = new Date().getTime();
		roadStatusMessage.statusId = roadStatus.statusId;
		roadStatusMessage.statusName = roadStatus.statusName;
		roadStatusMessage.statusPath = roadStatusReadablePath;
		roadStatusMessage.statusListId = statusListId;
		roadStatusMessage.confirmation = roadStatus.confirmation;
		roadStatusMessage.checkboxValues = roadStatus.checkboxValues;
		roadStatusMessage.optionsValues = roadStatus.optionsValues;
		roadStatusMessage.commentValues = roadStatus.commentValues;
		roadStatusMessage.imagesValues = roadStatus.imagesValues;
		roadStatusMessage.signaturesValues = roadStatus.signaturesValues;

		sendDorderoMessage(roadStatusMessage);
	}

	@Override
	public void connectionStatusChanged(ConnectionServiceStatus status) {

	}

	@Override
	public void connectionError(ConnectionServiceError error) {

	}

	/**
	 * Every message except an AckMessage is acknowledged before the duplicate check. A redelivered
	 * copy, sent again because our earlier ack was lost, is still acked even though it is not
	 * processed again. Acks are never acked, which avoids an endless exchange.
	 */
	@Override
	public void dorderoMessageRecieved(DorderoMessage dorderoMessage) {
		// Zawsze wysylaj natychmiast AckMessage (chyba ze to AckMessage)
		if (!(dorderoMessage instanceof AckMessage)) {
			AckMessage ackMessage = new AckMessage();
			ackMessage.ackMsgId = dorderoMessage.msgId;
			// The ack gets its own fresh msgId, while ackMsgId points the sender at the queued
			// message to delete.
			ackMessage.msgId = generateUniqueMsgId();
			ackMessage.timestamp = new Date().getTime();

			sendDorderoMessage(ackMessage);
		}

		// Wpisz wiadomosc na liste przetworzonych
		RecievedMessage recievedMessage = new RecievedMessage();
		// The msgId is recorded before processing starts. If a handler then throws, the id is
		// already stored, and a redelivery of that message is skipped.
		recievedMessage.msgId = dorderoMessage.msgId;
		recievedMessage.timestamp = new Date().getTime();

		try {
			// Przetwarzaj tylko wiadomosci, ktorych jeszcze nie bylo w bazie
			if (dataStore.insertRecievedMessage(recievedMessage) != null) {
				// The type checks run one after another with plain ifs; each handler runs when its
				// instanceof test matches.
				if (dorderoMessage instanceof AckMessage) {
					AckMessage ackMessage = (AckMessage) dorderoMessage;
					processAckMessage(ackMessage);
				}
				if (dorderoMessage instanceof OrderNewMessage) {
					OrderNewMessage orderNewMessage =
							(OrderNewMessage) dorderoMessage;
					processOrderNewMessage(orderNewMessage);
				}
				if (dorderoMessage instanceof OrderEditMessage) {
					OrderEditMessage orderEditMessage =
							(OrderEditMessage) dorderoMessage;
					processOrderEditMessage(orderEditMessage);
				}
				if (dorderoMessage instanceof OrderDeleteMessage) {
					OrderDeleteMessage orderDeleteMessage =
							(OrderDeleteMessage) dorderoMessage;
					processOrderDeleteMessage(orderDeleteMessage);
				}
				if (dorderoMessage instanceof OrderTerminateMessage) {
					OrderTerminateMessage orderTerminateMessage =
							(OrderTerminateMessage) dorderoMessage;
					processOrderTerminateMessage(orderTerminateMessage);
				}
				if (dorderoMessage instanceof RoadStatusListMessage) {
					RoadStatusListMessage roadStatusListMessage =
							(RoadStatusListMessage) dorderoMessage;
					// isForOrders decides which set of status tables the list replaces: the order
					// statuses or the general ones.
					if (!roadStatusListMessage.isForOrders) {
						processRoadStatusListMessage(roadStatusListMessage);
					} else {
						processOrderStatusListMessage(roadStatusListMessage);
					}
				}
				if (dorderoMessage instanceof RoadAckMessage) {
					RoadAckMessage roadAckMessage = (RoadAckMessage) dorderoMessage;
					processRoadAckMessage(roadAckMessage);
				}
				if (dorderoMessage instanceof ConfigurationMessage) {
					ConfigurationMessage configurationMessage =
							(ConfigurationMessage) dorderoMessage;
					processConfigurationMessage(configurationMessage);
				}
			}

		} catch (Exception e) {
			// Processing errors are logged and swallowed, so one bad message does not stop the
			// caller's receive loop.
			log.error("Error while processing message", e);
		}
	}

	/**
	 * The queued timestamp is what findQueuedMessagesToResend compares against, so the first
	 * resend comes no sooner than 30 seconds after the send.
	 */
	public void dorderoMessageSent(DorderoMessage dorderoMessage) {
		if (!(dorderoMessage instanceof AckMessage)) {
			// zapisz wysylana wiadomosc aby nie zgubic

			QueuedMessage message = new QueuedMessage();
			message.body = dorderoMessage.toXmlString();
			message.msgId = dorderoMessage.msgId;
			message.timestamp = new Date().getTime();

			dataStore.insertQueuedMessage(message);

		}
	}

	/**
	 * Removes the queued copy whose msgId the ack references, ending its resend cycle.
	 */
	private void processAckMessage(AckMessage ackMessage) {
		synchronized (ackMessageMutex) {
			dataStore.deleteQueuedMessageByMsgId(ackMessage.ackMsgId);
		}
	}

	/**
	 * Selects messages queued more than 30000 ms (30 s) ago, then restamps each one to now so that
	 * each retry waits another 30 s. A message sent at t is picked at t+31 s, skipped at t+45 s
	 * and picked again at t+62 s. If an ack arrives after the selection, the message may still be
	 * resent once; the receiver drops the duplicate.
	 */
	public List<QueuedMessage> findQueuedMessagesToResend() {
		synchronized (ackMessageMutex) {

			List<QueuedMessage> messagesToResend =
					dataStore.findQueuedMessagesOlderThanTimestamp(new Date()
							.getTime() - 30000);

			// One instant is used for all restamped rows, so the whole batch becomes due again
			// together.
			Date now = new Date();

			// Pętla w celu zapisania czasu ponowienia
			for (QueuedMessage message : messagesToResend) {
				dataStore.updateQueuedMessageTimestamp(message._id,
						now.getTime());
			}

			return messagesToResend;
		}
	}

	/**
	 * Builds the order from the message and inserts it with its loads and unloads. ADDED_ORDER is
	 * broadcast in both branches and carries the in-memory order built from the message, not
	 * persistedOrder.
	 */
	private void processOrderNewMessage(OrderNewMessage orderNewMessage) {
		Order order = new Order();
		fillOrderWithOrderNewMessage(order, orderNewMessage);

		Order persistedOrder = dataStore.insertOrderWithDependencies(order);
		if (persistedOrder != null) {
			log.debug("OrderCommunicationObserver created new order with orderId: "
					+ persistedOrder.orderId);
		} else {
			log.warn("Unable to save order from orderId: "
					+ orderNewMessage.orderId);
		}

		Intent i = new Intent();
		i.setAction("pl.dordero.spedycja.ADDED_ORDER");
		// setPackage limits delivery of this broadcast to receivers inside this app.
		i.setPackage(context.getPackageName());
		i.putExtra("pl.dordero.spedycja.ORDER", order);
		context.sendBroadcast(i, null);
	}

	/**
	 * Looks up the order by its server orderId; if there is none, only a warning is logged and
	 * nothing is broadcast. First the scalar fields and any full load lists are saved. Then
	 * deletes, inserts and edits run in that order, each addressed by the local order _id and
	 * locationNo. Because deletes come first, a load deleted and re-added with the same locationNo
	 * ends up as the new one.
	 */
	private void processOrderEditMessage(OrderEditMessage orderEditMessage) {
		Order order =
				dataStore.getOrderByOrderId(orderEditMessage.orderId);
		if (order == null) {
			log.warn("OrderCommunicationObserver: unable to laod order to edit with id "
					+ orderEditMessage.orderId);
		} else {
			// fill order
			fillOrderWithOrderEditMessage(order, orderEditMessage);

			// save order
			Order persistedOrder = dataStore.updateOrderWithDependencies(order);
			if (persistedOrder != null) {
				log.debug("OrderCommunicationObserver updated order with orderId: "
						+ persistedOrder.orderId);
			} else {
				log.warn("Unable to update order from orderId: "
						+ orderEditMessage.orderId);
			}

			// delete loads
			if (orderEditMessage.loadsDelete != null) {
				for (LoadMessage loadMessage : orderEditMessage.loadsDelete) {
					dataStore.deleteLoadByOrderIdAndLocationNo(order._id,
							loadMessage.locationNo);
				}
			}

			// delete unloads
			if (orderEditMessage.unloadsDelete != null) {
				for (UnloadMessage unloadMessage : orderEditMessage.unloadsDelete) {
					dataStore.deleteUnloadByOrderIdAndLocationNo(order._id,
							unloadMessage.locationNo);
				}
			}

			// new loads
			if (orderEditMessage.loadsNew != null) {
				for (LoadMessage loadMessage : orderEditMessage.loadsNew) {
					Load load = new Load();
					fillAbstractLoadWithAbstractLoadMessage(load, loadMessage);
					// The foreign key is set after filling, from the local _id rather than the
					// server orderId.
					load.orderId = order._id;
					dataStore.insertLoadWithDependencies(load);
				}
			}

			// new unloads
			if (orderEditMessage.unloadsNew != null) {
				for (UnloadMessage unloadMessage : orderEditMessage.unloadsNew) {
					Unload unload = new Unload();
					fillAbstractLoadWithAbstractLoadMessage(unload, unloadMessage);
					unload.orderId = order._id;
					dataStore.insertUnloadWithDependencies(unload);
				}
			}

			// edit loads
			if (orderEditMessage.loadsEdit != null) {
				for (LoadMessage loadMessage : orderEditMessage.loadsEdit) {
					// Every field of the existing load is overwritten with the message values,
					// including null ones, unlike the order fields, which skip nulls.
					Load load = dataStore.findLoadByOrderIdAndLocationNo(
							order._id, loadMessage.locationNo);
					fillAbstractLoadWithAbstractLoadMessage(load, loadMessage);
					dataStore.updateLoadWithDependencies(load);
				}
			}

			// edit unloads
			if (orderEditMessage.unloadsEdit != null) {
				for (UnloadMessage unloadMessage : orderEditMessage.unloadsEdit) {
					Unload unload = dataStore
							.findUnloadByOrderIdAndLocationNo(order._id,
									unloadMessage.locationNo);
					fillAbstractLoadWithAbstractLoadMessage(unload, unloadMessage);
					dataStore.updateUnloadWithDependencies(unload);
				}
			}

			Intent i = new Intent();
			i.setAction("pl.dordero.spedycja.EDITED_ORDER");
			i.setPackage(context.getPackageName());
			i.putExtra("pl.dordero.spedycja.ORDER", order);
			context.sendBroadcast(i, null);
		}

	}

	/**
	 * A null field in the edit message means "leave unchanged": a message with only name set
	 * changes just the name. Non-null loads or unloads replace the whole list with fresh objects
	 * built from the message.
	 */
	private void fillOrderWithOrderEditMessage(Order order,
			OrderEditMessage orderEditMessage) {
		if (orderEditMessage.vehicleId != null) {
			order.vehicleId = orderEditMessage.vehicleId;
		}
		if (orderEditMessage.trailerId != null) {
			order.trailerId = orderEditMessage.trailerId;
		}
		if (orderEditMessage.driverId != null) {
			order.driverId = orderEditMessage.driverId;
		}
		if (orderEditMessage.name != null) {
			order.name = orderEditMessage.name;
		}
		if (orderEditMessage.driverName != null) {
			order.driverName = orderEditMessage.driverName;
		}
		if (orderEditMessage.contract != null) {
			order.contract = orderEditMessage.contract;
		}
		if (orderEditMessage.comment != null) {
			order.comment = orderEditMessage.comment;
		}

		if (orderEditMessage.loads != null) {
			order.loads = new LinkedList<Load>();
			for (LoadMessage loadMessage : orderEditMessage.loads) {
				Load load = new Load();
				fillAbstractLoadWithAbstractLoadMessage(load, loadMessage);

				order.loads.add(load);
			}
		}

		if (orderEditMessage.unloads != null) {
			order.unloads = new LinkedList<Unload>();
			for (UnloadMessage unloadMessage : orderEditMessage.unloads) {
				Unload unload = new Unload();
				fillAbstractLoadWithAbstractLoadMessage(unload, unloadMessage);

				order.unloads.add(unload);
			}
		}
	}

	/**
	 * Looks up the order, then loads its loads, unloads and comments through fillOrderDetails.
	 * Children are deleted before their parents: cargos, then loads and unloads, then comments,
	 * and the order itself last. The broadcast uses EDITED_ORDER and carries the order object that
	 * was just deleted.
	 */
	private void processOrderDeleteMessage(OrderDeleteMessage orderDeleteMessage) {
		Order order = dataStore.getOrderByOrderId(orderDeleteMessage.orderId);
		if (order == null) {
			log.warn("OrderCommunicationObserver: unable to laod order to delete with id "
					+ orderDeleteMessage.orderId);
		} else {
			// Replaces the bare order with the copy that has its loads, unloads and comments
			// filled in, which the deletion loops below iterate over.
			order = dataStore.fillOrderDetails(order);

			// delete loads' cargos
			// delete loads
			for (Load load : order.loads) {
				for (Cargo cargo : load.cargos) {
					dataStore.deleteCargo(cargo._id);
				}
				dataStore.deleteLoad(load._id);
			}

			// delete unloads' cargos
			// delete unloads
			for (Unload unload : order.unloads) {
				for (Cargo cargo : unload.cargos) {
					dataStore.deleteCargo(cargo._id);
				}
				dataStore.deleteUnload(unload._id);
			}

			// delete comments
			for (OrderComment orderComment : order.comments) {
				dataStore.deleteOrderComment(orderComment._id);
			}

			// delete order
			dataStore.deleteOrder(order._id);

			Intent i = new Intent();
			i.setAction("pl.dordero.spedycja.EDITED_ORDER");
			i.setPackage(context.getPackageName());
			i.putExtra("pl.dordero.spedycja.ORDER", order);
			context.sendBroadcast(i, null);
		}
	}

	/**
	 * terminate=true finishes the order. terminate=false rolls back to previousStatus, as saved by
	 * deny or terminate. For example, an IN_PROGRESS order that was denied is FINISH_REQUESTED
	 * with previousStatus IN_PROGRESS; a reply with terminate=false sets it back to IN_PROGRESS.
	 */
	private void processOrderTerminateMessage(
			OrderTerminateMessage orderTerminateMessage) {
		Order order = dataStore
				.getOrderByOrderId(orderTerminateMessage.orderId);
		if (order == null) {
			log.warn("OrderCommunicationObserver: unable to terminate unexisting order with orderId: "
					+ orderTerminateMessage.orderId);
		} else {
			if (orderTerminateMessage.terminate) {
				order.status = OrderStatus.FINISHED.getIndex();
			} else {
				order.status = order.previousStatus;
			}
			dataStore.updateOrder(order);

			Intent i = new Intent();
			i.setAction("pl.dordero.spedycja.EDITED_ORDER");
			i.setPackage(context.getPackageName());
			i.putExtra("pl.dordero.spedycja.ORDER", order);
			context.sendBroadcast(i, null);
		}
	}

	/**
	 * Replaces the general status tree wholesale and saves the list's objectId and statusListId
	 * for setCurrentRoadStatus. A parent is resolved only if it was inserted earlier in the same
	 * list. Otherwise dbParentStatusId stays unset, and path building treats the status as a root
	 * whenever that value is not positive.
	 */
	private void processRoadStatusListMessage(
			RoadStatusListMessage roadStatusListMessage) {

		// usun wszystkie zalegle elementy stare
		dataStore.deleteCurrentRoadStatusAndAllRoadStatuses();

		// zapisz w preferencjach dane Id
		SharedPreferences prefs = context.getSharedPreferences(context
				.getResources().getString(R.string.dordero_spedycja_prefs),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(context.getResources().getString(
				R.string.prefs_object_id), roadStatusListMessage.objectId);
		prefsEditor.putString(context.getResources().getString(
				R.string.prefs_status_list_id), roadStatusListMessage.statusListId);
		// commit writes synchronously, so setCurrentRoadStatus reads the new ids as soon as this
		// method returns.
		prefsEditor.commit();

		// zapisz nowa liste
		for (RoadStatusListMessage.RoadStatus roadStatusMessage : roadStatusListMessage.roadStatusList) {
			// zapisywanie statusu
			RoadStatus roadStatus = new RoadStatus();
			roadStatus.statusId = roadStatusMessage.statusId;
			roadStatus.statusName = roadStatusMessage.statusName;
			if (roadStatusMessage.parentId != null
					&& !roadStatusMessage.parentId.equals("")) {
				RoadStatus parentRoadStatus =
						dataStore.getRoadStatusByStatusId(roadStatusMessage.parentId);
				if (parentRoadStatus != null) {
					roadStatus.dbParentStatusId = parentRoadStatus._id;
				}
			}
			roadStatus.parentStatusId = roadStatusMessage.parentId;
			roadStatus.confirmation = roadStatusMessage.confirmation;

			// The returned row's _id is the foreign key for all options, checkboxes, comments,
			// images and signatures of this status.
			RoadStatus inserted = dataStore.insertRoadStatus(roadStatus);

			if (roadStatusMessage.optionsList != null) {
				for (RoadStatusListMessage.RoadStatus.Options optionsMessage : roadStatusMessage.optionsList) {
					Options options = new Options();
					options.roadStatusId = inserted._id;
					options.optionId = optionsMessage.optionId;
					options.name = optionsMessage.name;
					options.required = optionsMessage.required;
					// The inserted options row supplies optionsId for each of its child Option
					// rows.
					Options insertedOptions = dataStore.insertOptions(options);

					for (RoadStatusListMessage.RoadStatus.Options.Option optionMessage : optionsMessage.options) {
						Option option = new Option();
						option.optionsId = insertedOptions._id;
						option.optionId = optionMessage.optionId;
						option.name = optionMessage.name;
						option.isDefault = optionMessage.isDefault;
						option.commentRequired = optionMessage.commentRequired;
						dataStore.insertOption(option);
					}

				}
			}
			if (roadStatusMessage.checkboxList != null) {
				for (RoadStatusListMessage.RoadStatus.Checkbox checkboxMessage : roadStatusMessage.checkboxList) {
					Checkbox checkbox = new Checkbox();
					checkbox.roadStatusId = inserted._id;
					checkbox.checkboxId = checkboxMessage.checkboxId;
					checkbox.name = checkboxMessage.name;
					checkbox.defaultValue = checkboxMessage.defaultValue;
					dataStore.insertCheckbox(checkbox);
				}
			}

			if (roadStatusMessage.commentList != null) {
				for (RoadStatusListMessage.RoadStatus.Comment commentMessage : roadStatusMessage.commentList) {
					Comment comment = new Comment();
					comment.roadStatusId = inserted._id;
					comment.commentId = commentMessage.id;
					comment.name = commentMessage.name;
					comment.required = commentMessage.required;
					dataStore.insertComment(comment);
				}
			}
			if (roadStatusMessage.imageList != null) {
				for (RoadStatusListMessage.RoadStatus.Image imageMessage : roadStatusMessage.imageList) {
					Image image = new Image();
					image.roadStatusId = inserted._id;
					image.name = imageMessage.name;
					image.imageId = imageMessage.imageId;
					image.width = imageMessage.width;
					image.height = imageMessage.height;
					image.required = imageMessage.required;
					dataStore.insertImage(image);
				}
			}
			if (roadStatusMessage.signatureList != null) {
				for (RoadStatusListMessage.RoadStatus.Signature signatureMessage : roadStatusMessage.signatureList) {
					Signature signature = new Signature();
					signature.roadStatusId = inserted._id;
					signature.name = signatureMessage.name;
					signature.signatureId = signatureMessage.signatureId;
					signature.width = signatureMessage.width;
					signature.height = signatureMessage.height;
					signature.required = signatureMessage.required;
					dataStore.insertSignature(signature);
				}
			}
		}

		Intent i = new Intent();
		i.setAction("pl.dordero.spedycja.ROAD_STATUS");
		// Tells listeners that the status data changed, so they can reload it.
		context.sendBroadcast(i, null);
	}

	/**
	 * Same as processRoadStatusListMessage, but for the order status set. It resolves parents
	 * through getOrderStatusByStatusId, sets isForOrders on every inserted row and does not touch
	 * preferences.
	 */
	private void processOrderStatusListMessage(
			RoadStatusListMessage roadStatusListMessage) {
		// usun wszystkie zalegle elementy stare
		dataStore.deleteCurrentRoadStatusAndAllRoadStatusesForOrders();

		// dodaj nowe
		for (RoadStatusListMessage.RoadStatus roadStatusMessage : roadStatusListMessage.roadStatusList) {
			// zapisywanie statusu
			RoadStatus roadStatus = new RoadStatus();
			roadStatus.statusId = roadStatusMessage.statusId;
			roadStatus.statusName = roadStatusMessage.statusName;
			if (roadStatusMessage.parentId != null
					&& !roadStatusMessage.parentId.equals("")) {
				RoadStatus parentRoadStatus =
						dataStore.getOrderStatusByStatusId(roadStatusMessage.parentId);
				if (parentRoadStatus != null) {
					roadStatus.dbParentStatusId = parentRoadStatus._id;
				}
			}
			roadStatus.parentStatusId = roadStatusMessage.parentId;
			roadStatus.confirmation = roadStatusMessage.confirmation;
			roadStatus.isForOrders = true;

			RoadStatus inserted = dataStore.insertRoadStatus(roadStatus);

			if (roadStatusMessage.optionsList != null) {
				for (RoadStatusListMessage.RoadStatus.Options optionsMessage : roadStatusMessage.optionsList) {
					Options options = new Options();
					options.roadStatusId = inserted._id;
					options.optionId = optionsMessage.optionId;
					options.name = optionsMessage.name;
					options.required = optionsMessage.required;
					options.isForOrders = true;
					Options insertedOptions = dataStore.insertOptions(options);

					for (RoadStatusListMessage.RoadStatus.Options.Option optionMessage : optionsMessage.options) {
						Option option = new Option();
						option.optionsId = insertedOptions._id;
						option.optionId = optionMessage.optionId;
						option.name = optionMessage.name;
						option.isDefault = optionMessage.isDefault;
						option.commentRequired = optionMessage.commentRequired;
						option.isForOrders = true;
						dataStore.insertOption(option);
					}

				}
			}
			if (roadStatusMessage.checkboxList != null) {
				for (RoadStatusListMessage.RoadStatus.Checkbox checkboxMessage : roadStatusMessage.checkboxList) {
					Checkbox checkbox = new Checkbox();
					checkbox.roadStatusId = inserted._id;
					checkbox.checkboxId = checkboxMessage.checkboxId;
					checkbox.name = checkboxMessage.name;
					checkbox.defaultValue = checkboxMessage.defaultValue;
					checkbox.isForOrders = true;
					dataStore.insertCheckbox(checkbox);
				}
			}

			if (roadStatusMessage.commentList != null) {
				for (RoadStatusListMessage.RoadStatus.Comment commentMessage : roadStatusMessage.commentList) {
					Comment comment = new Comment();
					comment.roadStatusId = inserted._id;
					comment.commentId = commentMessage.id;
					comment.name = commentMessage.name;
					comment.required = commentMessage.required;
					comment.isForOrders = true;
					dataStore.insertComment(comment);
				}
			}
			if (roadStatusMessage.imageList != null) {
				for (RoadStatusListMessage.RoadStatus.Image imageMessage : roadStatusMessage.imageList) {
					Image image = new Image();
					image.roadStatusId = inserted._id;
					image.name = imageMessage.name;
					image.imageId = imageMessage.imageId;
					image.width = imageMessage.width;
					image.height = imageMessage.height;
					image.required = imageMessage.required;
					image.isForOrders = true;
					dataStore.insertImage(image);
				}
			}
			if (roadStatusMessage.signatureList != null) {
				for (RoadStatusListMessage.RoadStatus.Signature signatureMessage : roadStatusMessage.signatureList) {
					Signature signature = new Signature();
					signature.roadStatusId = inserted._id;
					signature.name = signatureMessage.name;
					signature.signatureId = signatureMessage.signatureId;
					signature.width = signatureMessage.width;
					signature.height = signatureMessage.height;
					signature.required = signatureMessage.required;
					signature.isForOrders = true;
					dataStore.insertSignature(signature);
				}
			}
		}

		Intent i = new Intent();
		i.setAction("pl.dordero.spedycja.ROAD_STATUS");
		context.sendBroadcast(i, null);
	}

	/**
	 * Works on the record returned by getCurrentRoadStatus. A confirmation clears the waiting flag
	 * and stores the operator comment. A rejection reverts to the previous status only while
	 * waiting; after the revert the flag is false, so a repeated rejection changes nothing and
	 * sends no broadcast.
	 */
	private void processRoadAckMessage(RoadAckMessage roadAckMessage) {
		CurrentRoadStatus currentRoadStatus = dataStore.getCurrentRoadStatus();
		if (currentRoadStatus == null) {
			log.error("Unable to confirm road status - no record in db");
		} else {
			if (roadAckMessage.confirmed) {
				log.debug("Confirmed current road status");
				currentRoadStatus.isWaitingForApproval = false;
				currentRoadStatus.lastOperatorComment = roadAckMessage.comment;
				dataStore.updateCurrentRoadStatus(currentRoadStatus);

				Intent i = new Intent();
				i.setAction("pl.dordero.spedycja.ROAD_STATUS");
				context.sendBroadcast(i, null);
			} else {
				if (currentRoadStatus.isWaitingForApproval) {
					log.debug("Rejected current road status");
					currentRoadStatus.isWaitingForApproval = false;
					currentRoadStatus.currentRoadStatusId =
							currentRoadStatus.previousRoadStatusId;
					// -1 means there is no earlier status to fall back to.
					currentRoadStatus.previousRoadStatusId = -1;
					currentRoadStatus.lastOperatorComment = roadAckMessage.comment;
					dataStore.updateCurrentRoadStatus(currentRoadStatus);

					Intent i = new Intent();
					i.setAction("pl.dordero.spedycja.ROAD_STATUS");
					context.sendBroadcast(i, null);
				}
			}
		}
	}

	private void processConfigurationMessage(
			ConfigurationMessage configurationMessage) {
		SharedPreferences prefs = context.getSharedPreferences(context
				.getResources().getString(R.string.dordero_spedycja_prefs),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		boolean chatEnabled = false;

		// functionality is a bit mask: 1 is chat, 2 is orders, 4 is statuses. For example, 5 = 1 +
		// 4 enables chat and statuses and disables orders.
		if ((configurationMessage.functionality & 1) == 1) {
			chatEnabled = true;
		}
		boolean ordersEnabled = false;

		if ((configurationMessage.functionality & 2) == 2) {
			ordersEnabled = true;
		}
		boolean statusesEnabled = false;

		if ((configurationMessage.functionality & 4) == 4) {
			statusesEnabled = true;
		}

		// All three flags are written on every message, so a bit missing from the mask turns its
		// feature off.
		prefsEditor.putBoolean(context.getResources().getString(
				R.string.prefs_chat_enabled_id), chatEnabled);
		prefsEditor.putBoolean(context.getResources().getString(
				R.string.prefs_orders_enabled_id), ordersEnabled);
		prefsEditor.putBoolean(context.getResources().getString(
				R.string.prefs_statuses_enabled_id), statusesEnabled);
		prefsEditor.commit();

		Intent i = new Intent();
		i.setAction("pl.dordero.spedycja.CONFIGURATION");
		context.sendBroadcast(i, null);
	}

	private void fillOrderWithOrderNewMessage(Order order,
			OrderNewMessage message) {

		// A timestamp of 0 is treated as absent, and the local current time is used instead.
		if (message.timestamp != 0) {
			order.creationTime = new Date(message.timestamp);
		} else {
			order.creationTime = new Date();
		}
		order.orderId = message.orderId;
		order.vehicleId = message.vehicleId;
		order.trailerId = message.trailerId;
		order.driverId = message.driverId;
		order.name = message.name;
		order.driverName = message.driverName;
		order.contract = message.contract;
		order.comment = message.comment;

		// loads
		if (message.loads != null) {
			order.loads = new LinkedList<Load>();
			for (LoadMessage loadMessage : message.loads) {
				Load load = new Load();
				fillAbstractLoadWithAbstractLoadMessage(load, loadMessage);
				order.loads.add(load);
			}
		}

		// unloads
		if (message.unloads != null) {
			order.unloads = new LinkedList<Unload>();
			for (UnloadMessage unloadMessage : message.unloads) {
				Unload unload = new Unload();
				fillAbstractLoadWithAbstractLoadMessage(unload, unloadMessage);
				order.unloads.add(unload);
			}
		}

	}

	/**
	 * Copies every scalar field unconditionally, nulls included. Cargos are replaced only when the
	 * message has a cargo list; otherwise load.cargos keeps whatever it held, which matters for
	 * loads edited in place.
	 */
	private void fillAbstractLoadWithAbstractLoadMessage(AbstractLoad load,
			AbstractLoadMessage message) {
		load.locationNo = message.locationNo;
		load.name = message.name;
		load.street = message.street;
		load.no = message.no;
		load.appNo = message.appNo;
		load.city = message.city;
		load.zip = message.zip;
		load.country = message.country;
		load.lat = message.lat;
		load.lon = message.lon;
		load.startTime = message.startTime;
		load.stopTime = message.stopTime;
		load.comment = message.comment;

		// cargos
		if (message.cargos != null) {
			load.cargos = new LinkedList<Cargo>();

			for (CargoMessage cargoMessage : message.cargos) {
				Cargo cargo = new Cargo();
				fillCargoWithCargoMessage(cargo, cargoMessage);
				load.cargos.add(cargo);
			}
		}

	}

	/**
	 * Copies every cargo field from the message as it stands, with no null checks.
	 */
	private void fillCargoWithCargoMessage(Cargo cargo, CargoMessage message) {
		cargo.orderId = message.orderId;
		cargo.cargoName = message.cargoName;
		cargo.quantity = message.quantity;
		cargo.unit = message.unit;
		cargo.totalWeight = message.totalWeight;
		cargo.tempControl = message.tempControl;
		cargo.minTemp = message.minTemp;
		cargo.maxTemp = message.maxTemp;
		cargo.comment = message.comment;
	}

}
