/*
 * Parses a status-list dordero_message into a RoadStatusListMessage through a chain of nested
 * readers. The top loop takes msg_id, object_id and status_list_id and passes each status element
 * to RoadStatusContentReader. That reader passes additional to AdditionalContentReader, which
 * dispatches options, checkbox, comment, image and signature to their own readers, and options in
 * turn uses OptionContentReader. Every loop records the depth at entry, advances with next() until
 * its own end tag, matches start tags by name at any depth and throws ParseException once depth
 * falls below the entry depth. A nested reader consumes everything through its end tag, so the
 * caller resumes at the following sibling.
 */
package pl.dordero.spedycja.protocol.parser;

import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.dordero.spedycja.protocol.DorderoMessage;
import pl.dordero.spedycja.protocol.RoadStatusListMessage;

public class RoadStatusListMessageContentReader extends
		AbstractMessageContentReader {

	@Override
	public DorderoMessage readContent(XmlPullParser parser)
			throws XmlPullParserException, IOException, ParseException {

		RoadStatusListMessage message = new RoadStatusListMessage();
		// Created before parsing so a message with no status element returns an empty list, never
		// null.
		message.roadStatusList = new LinkedList<RoadStatusListMessage.RoadStatus>();

		// One instance serves every status element; it keeps no fields, so reuse carries nothing
		// between calls.
		RoadStatusContentReader roadStatusContentReader = new RoadStatusContentReader();

		boolean done = false;
		// Entry depth is that of the dordero_message start tag the parser sits on, and events
		// inside it report at least that depth. Because the else-if catches the closing tag first,
		// only leaving the element trips the check below.
		int parserDepth = parser.getDepth();

		// Read before the first next() because attributes are available only while the parser sits
		// on the start tag. getAttributeValue returns null when type is absent, making equals
		// throw NullPointerException, and any value other than order_status_list leaves
		// isForOrders at its default.
		if (parser.getAttributeValue("", "type").equals("order_status_list")) {
			message.isForOrders = true;
		}

		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String elementName = parser.getName();

				// Matching ignores depth, so a msg_id nested in some unknown element also lands
				// here, and a later copy overwrites an earlier one.
				if (elementName.equals("msg_id")) {
					message.msgId = parseContent(parser);
				}

				if (elementName.equals("object_id")) {
					message.objectId = parseContent(parser);
				}

				if (elementName.equals("status_list_id")) {
					message.statusListId = parseContent(parser);
				}

				// The status reader consumes through </status>, so id, name and other children of
				// a status never reach this loop and cannot overwrite the message's own fields.
				if (elementName.equals("status")) {
					RoadStatusListMessage.RoadStatus roadStatus = roadStatusContentReader
							.readContent(message, parser);
					if (roadStatus != null)
						message.roadStatusList.add(roadStatus);
				}

			} else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals("dordero_message")) {
				done = true;
			} else {

				// Being shallower than at entry, as at END_DOCUMENT where depth is 0, means the
				// closing dordero_message tag never arrived; throwing ends what would otherwise be
				// an endless loop.
				if (parserDepth > parser.getDepth()) {
					throw new ParseException("Xml content reader error", 0);
				}

			}
		}
		return message;
	}

	/**
	 * Reads one status element, from its start tag through </status>, into a RoadStatus, leaving
	 * the parser on that end tag.
	 */
	private class RoadStatusContentReader extends AbstractContentReader {

		public RoadStatusListMessage.RoadStatus readContent(
				RoadStatusListMessage listMessage, XmlPullParser parser)
				throws XmlPullParserException, IOException, ParseException {

			// RoadStatus is an inner class of the list message, so each status is bound to the
			// listMessage instance passed in.
			RoadStatusListMessage.RoadStatus message = listMessage.new RoadStatus();

			// Reused for every additional element in this status; since its lists are created only
			// when null, two additional blocks append into the same lists.
			AdditionalContentReader additionalContentReader = new AdditionalContentReader();

			boolean done = false;
			int parserDepth = parser.getDepth();

			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();

					if (elementName.equals("id")) {
						message.statusId = parseContent(parser);
					}

					// AdditionalContentReader swallows its subtree, so names of options,
					// checkboxes and the like never reach here. Only name elements outside
					// additional set statusName, and the last one wins.
					if (elementName.equals("name")) {
						message.statusName = parseContent(parser);
					}

					if (elementName.equals("confirmation")) {
						message.confirmation = parseBoolean(parseContent(parser));
					}

					if (elementName.equals("parent_id")) {
						message.parentId = parseContent(parser);
					}

					if (elementName.equals("additional")) {
						// Returns nothing: it writes the options, checkbox, comment, image and
						// signature lists straight into this RoadStatus.
						additionalContentReader.readContent(message, parser);
					}

				} else if (eventType == XmlPullParser.END_TAG
						&& parser.getName().equals("status")) {
					done = true;
				} else {

					if (parserDepth > parser.getDepth()) {
						throw new ParseException("Xml content reader error", 0);
					}

				}
			}
			return message;
		}

		/**
		 * Reads one additional block, dispatching each recognised child to its reader and
		 * appending the result to the matching list on the RoadStatus. Unrecognised children are
		 * stepped over, but their own descendants are still matched by name.
		 */
		private class AdditionalContentReader extends AbstractContentReader {

			public void readContent(RoadStatusListMessage.RoadStatus message,
					XmlPullParser parser) throws XmlPullParserException,
					IOException, ParseException {

				// Five fresh readers per additional block; none has fields, so creating them here
				// rather than once changes only allocation.
				OptionsContentReader optionsContentReader = new OptionsContentReader();
				CommentContentReader commentContentReader = new CommentContentReader();
				CheckboxContentReader checkboxContentReader = new CheckboxContentReader();
				ImageContentReader imageContentReader = new ImageContentReader();
				SignatureContentReader signatureContentReader = new SignatureContentReader();

				boolean done = false;
				int parserDepth = parser.getDepth();

				while (!done) {
					int eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG) {
						String elementName = parser.getName();

						if (elementName.equals("options")) {
							// Lists start null and are created on first use, so a status without
							// options keeps optionsList null rather than empty. The same holds for
							// the four lists below.
							if (message.optionsList == null) {
								message.optionsList = new LinkedList<RoadStatusListMessage.RoadStatus.Options>();
							}
							message.optionsList.add(optionsContentReader
									.readContent(message, parser));
						}

						if (elementName.equals("checkbox")) {
							if (message.checkboxList == null) {
								message.checkboxList = new LinkedList<RoadStatusListMessage.RoadStatus.Checkbox>();
							}
							message.checkboxList.add(checkboxContentReader
									.readContent(message, parser));
						}

						if (elementName.equals("comment")) {
							if (message.commentList == null) {
								message.commentList = new LinkedList<RoadStatusListMessage.RoadStatus.Comment>();
							}
							message.commentList.add(commentContentReader
									.readContent(message, parser));
						}

						if (elementName.equals("image")) {
							if (message.imageList == null) {
								message.imageList = new LinkedList<RoadStatusListMessage.RoadStatus.Image>();
							}
							message.imageList.add(imageContentReader
									.readContent(message, parser));
						}

						if (elementName.equals("signature")) {
							if (message.signatureList == null) {
								message.signatureList = new LinkedList<RoadStatusListMessage.RoadStatus.Signature>();
							}
							message.signatureList.add(signatureContentReader
									.readContent(message, parser));
						}

					} else if (eventType == XmlPullParser.END_TAG
							&& parser.getName().equals("additional")) {
						// Only </additional> ends the loop. End tags of unrecognised children fall
						// to the depth check, which they pass because they sit deeper than the
						// entry depth.
						done = true;
					} else {

						if (parserDepth > parser.getDepth()) {
							throw new ParseException(
									"Xml content reader error", 0);
						}

					}
				}
			}
		}

		/**
		 * Reads one options group: options_id and name go to the group, and every option child is
		 * read by OptionContentReader and appended, the list being created on the first one.
		 */
		private class OptionsContentReader extends AbstractContentReader {

			public RoadStatusListMessage.RoadStatus.Options readContent(
					RoadStatusListMessage.RoadStatus message,
					XmlPullParser parser) throws XmlPullParserException,
					IOException, ParseException {

				RoadStatusListMessage.RoadStatus.Options options = message.new Options();

				OptionContentReader optionContentReader = new OptionContentReader();

				boolean done = false;
				int parserDepth = parser.getDepth();

				while (!done) {
					int eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG) {
						String elementName = parser.getName();

						if (elementName.equals("options_id")) {
							options.optionId = parseContent(parser);
						}

						// Since each option is consumed by its own reader, an option's name cannot
						// overwrite the group name.
						if (elementName.equals("name")) {
							options.name = parseContent(parser);
						}

						if (elementName.equals("option")) {
							if (options.options == null) {
								options.options = new LinkedList<RoadStatusListMessage.RoadStatus.Options.Option>();
							}
							options.options.add(optionContentReader
									.readContent(options, parser));
						}

					} else if (eventType == XmlPullParser.END_TAG
							&& parser.getName().equals("options")) {
						done = true;
					} else {

						if (parserDepth > parser.getDepth()) {
							throw new ParseException(
									"Xml content reader error", 0);
						}

					}
				}
				return options;
			}

			/**
			 * Reads one option, from its start tag through </option>, into an Option bound to the
			 * given group by options.new Option().
			 */
			private class OptionContentReader extends AbstractContentReader {

				public RoadStatusListMessage.RoadStatus.Options.Option readContent(
						RoadStatusListMessage.RoadStatus.Options options,
						XmlPullParser parser) throws XmlPullParserException,
						IOException, ParseException {

					RoadStatusListMessage.RoadStatus.Options.Option option = options.new Option();

					boolean done = false;
					int parserDepth = parser.getDepth();

					while (!done) {
						int eventType = parser.next();
						if (eventType == XmlPullParser.START_TAG) {
							String elementName = parser.getName();

							if (elementName.equals("option_id")) {
								option.optionId = parseContent(parser);
							}

							if (elementName.equals("name")) {
								option.name = parseContent(parser);
							}

							if (elementName.equals("default_value")) {
								option.isDefault = parseBoolean(parseContent(parser));
							}

							if (elementName.equals("option_type_value")) {
								option.commentRequired = parseBoolean(parseContent(parser));
							}

						} else if (eventType == XmlPullParser.END_TAG
								&& parser.getName().equals("option")) {
							// Stopping at </option> leaves the parser on that tag, so the options
							// loop continues with the next sibling and can still reach </options>.
							done = true;
						} else {

							if (parserDepth > parser.getDepth()) {
								throw new ParseException(
										"Xml content reader error", 0);
							}

						}
					}
					return option;
				}
			}
		}

		/**
		 * Reads one comment definition into a Comment holding comment_id, name and required,
		 * stopping at the first </comment>.
		 */
		private class CommentContentReader extends AbstractContentReader {

			public RoadStatusListMessage.RoadStatus.Comment readContent(
					RoadStatusListMessage.RoadStatus message,
					XmlPullParser parser) throws XmlPullParserException,
					IOException, ParseException {

				RoadStatusListMessage.RoadStatus.Comment comment = message.new Comment();

				boolean done = false;
				int parserDepth = parser.getDepth();

				while (!done) {
					int eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG) {
						String elementName = parser.getName();

						if (elementName.equals("comment_id")) {
							comment.id = parseContent(parser);
						}

						if (elementName.equals("name")) {
							comment.name = parseContent(parser);
						}

						if (elementName.equals("required")) {
							comment.required = parseBoolean(parseContent(parser));
						}

					} else if (eventType == XmlPullParser.END_TAG
							&& parser.getName().equals("comment")) {
						done = true;
					} else {

						if (parserDepth > parser.getDepth()) {
							throw new ParseException(
									"Xml content reader error", 0);
						}

					}
				}
				return comment;
			}
		}

		/**
		 * Reads one checkbox definition, stopping at its end tag.
		 */
		private class CheckboxContentReader extends AbstractContentReader {

			public RoadStatusListMessage.RoadStatus.Checkbox readContent(
					RoadStatusListMessage.RoadStatus message,
					XmlPullParser parser) throws XmlPullParserException,
					IOException, ParseException {

				RoadStatusListMessage.RoadStatus.Checkbox checkbox = message.new Checkbox();

				boolean done = false;
				int parserDepth = parser.getDepth();

				while (!done) {
					int eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG) {
						String elementName = parser.getName();

						if (elementName.equals("checkbox_id")) {
							checkbox.checkboxId = parseContent(parser);
						}

						if (elementName.equals("name")) {
							checkbox.name = parseContent(parser);
						}

						if (elementName.equals("default_value")) {
							checkbox.defaultValue = parseBoolean(parseContent(parser));
						}

					} else if (eventType == XmlPullParser.END_TAG
							&& parser.getName().equals("checkbox")) {
						// Only </checkbox> ends the loop, so name or checkbox_id elements nested
						// inside unknown children still overwrite earlier values.
						done = true;
					} else {

						if (parserDepth > parser.getDepth()) {
							throw new ParseException(
									"Xml content reader error", 0);
						}

					}
				}
				return checkbox;
			}
		}

		/**
		 * Reads one image definition: width and height go through parseInt and required through
		 * parseBoolean, while id and name stay as read. Later copies overwrite earlier ones.
		 */
		private class ImageContentReader extends AbstractContentReader {

			public RoadStatusListMessage.RoadStatus.Image readContent(
					RoadStatusListMessage.RoadStatus message,
					XmlPullParser parser) throws XmlPullParserException,
					IOException, ParseException {

				RoadStatusListMessage.RoadStatus.Image image = message.new Image();

				boolean done = false;
				int parserDepth = parser.getDepth();

				while (!done) {
					int eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG) {
						String elementName = parser.getName();

						if (elementName.equals("image_id")) {
							image.imageId = parseContent(parser);
						}

						if (elementName.equals("name")) {
							image.name = parseContent(parser);
						}

						if (elementName.equals("width")) {
							image.width = parseInt(parseContent(parser));
						}
						
						if (elementName.equals("height")) {
							image.height = parseInt(parseContent(parser));
						}
						
						if (elementName.equals("required")) {
							image.required = parseBoolean(parseContent(parser));
						}

					} else if (eventType == XmlPullParser.END_TAG
							&& parser.getName().equals("image")) {
						done = true;
					} else {

						if (parserDepth > parser.getDepth()) {
							throw new ParseException(
									"Xml content reader error", 0);
						}

					}
				}
				return image;
			}
		}
		
		/**
		 * Reads one signature definition with the same field set and handling as
		 * ImageContentReader, stopping at </signature>.
		 */
		private class SignatureContentReader extends AbstractContentReader {

			public RoadStatusListMessage.RoadStatus.Signature readContent(
					RoadStatusListMessage.RoadStatus message,
					XmlPullParser parser) throws XmlPullParserException,
					IOException, ParseException {

				RoadStatusListMessage.RoadStatus.Signature signature = message.new Signature();

				boolean done = false;
				int parserDepth = parser.getDepth();

				while (!done) {
					int eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG) {
						String elementName = parser.getName();

						if (elementName.equals("signature_id")) {
							signature.signatureId = parseContent(parser);
						}

						if (elementName.equals("name")) {
							signature.name = parseContent(parser);
						}

						if (elementName.equals("width")) {
							signature.width = parseInt(parseContent(parser));
						}
						
						if (elementName.equals("height")) {
							signature.height = parseInt(parseContent(parser));
						}
						
						if (elementName.equals("required")) {
							signature.required = parseBoolean(parseContent(parser));
						}

					} else if (eventType == XmlPullParser.END_TAG
							&& parser.getName().equals("signature")) {
						done = true;
					} else {

						if (parserDepth > parser.getDepth()) {
							throw new ParseException(
									"Xml content reader error", 0);
						}

					}
				}
				return signature;
			}
		}
	}
}
