/*
 * Runs one request against the sync server and folds the reply into the app's in-memory profile.
 * doSync drives the flow: buildEnvelope (data requests) or buildRequest (account actions)
 * serialises a payload, appendDigest appends a hash, sendPayload POSTs it through openPost, and
 * readResponse collects the reply. splitDigest and verifyDigest check the trailing 16-byte hash.
 * parseDownload then reads a message, a flag and an item count, and hands each item through
 * handleItem to a reader that replaces arrays on UserProfile, ClubCommandHandler statics or
 * DataStore. The cancelled flag is polled between steps, and the final text goes to
 * ClubCommandHandler.onConnectResult.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Image;

/**
 * Each instance handles a single request: the constructor chosen fixes whether it is a data
 * request or an account action, and run performs the whole exchange once.
 */
public final class ClubSyncTask implements Runnable {
   /**
    * Used only for getAppVersion, which heads both request formats.
    */
   private MainController session;
   /**
    * Receives the single result string at the end of doSync; it is not called when the task
    * returns early on cancellation.
    */
   private ClubCommandHandler resultListener;
   /**
    * Supplies the saved login (loadVclub) and the personal-data flag (loadPersonal), and stores
    * the club list from item 58.
    */
   private DataStore credentials;
   /**
    * Target of most parsed items; each reader replaces whole arrays here, and buildUserInfo reads
    * its fields before calling reset.
    */
   private UserProfile clubData;
   /**
    * Only countryCodes is read, indexed by clubData.heightCm in buildUserInfo.
    */
   private CountryList countries;
   private ProgressCanvas statusView;
   /**
    * Written as the envelope's request type; the value 0 also attaches the user-info section. The
    * action constructor leaves it at 0.
    */
   private byte requestType;
   /**
    * Written as a count byte followed by each entry, so the count must stay below 128 to survive
    * the byte cast.
    */
   private static final String[] clientIds = new String[]{"M&W"};
   /**
    * Written after clientIds with the same count-then-strings layout.
    */
   private static final String[] optionalTags = new String[]{""};
   /**
    * Set by cancel and polled by doSync, sendPayload and buildEnvelope between steps.
    */
   private boolean cancelled;
   /**
    * When true, doSync uses buildEnvelope and the data-manager URL; when false, buildRequest and
    * the account-manager URL. Only the action constructor clears it.
    */
   public boolean isDataRequest = true;
   /**
    * Selects the body fields in buildRequest and, in parseDownload, whether items are read; it
    * stays 0 for data requests, and 0 is not one of the item-bearing codes.
    */
   public byte actionCode;
   /**
    * Field values for buildRequest, keyed by name; every key an action reads must be present with
    * the cast type, since a missing string makes writeUTF throw NullPointerException.
    */
   public Hashtable parameters;
   /**
    * Overwritten from the response's second field by parseDownload; items are read only when it is
    * true.
    */
   public boolean hasItems = true;

   /**
    * Data-request constructor: actionCode and parameters stay unset, so parseDownload returns only
    * the server's message.
    */
   public ClubSyncTask(MainController session, ClubCommandHandler resultListener, DataStore credentials, UserProfile clubData, CountryList countries, ProgressCanvas statusView, byte requestType) {
      this.session = session;
      this.resultListener = resultListener;
      this.credentials = credentials;
      this.clubData = clubData;
      this.countries = countries;
      this.statusView = statusView;
      this.cancelled = false;
      this.requestType = requestType;
   }

   /**
    * Account-action constructor: requestType stays 0 and is never read, because isDataRequest is
    * false.
    */
   public ClubSyncTask(MainController session, ClubCommandHandler resultListener, ProgressCanvas statusView, UserProfile clubData, DataStore credentials, CountryList countries, Hashtable parameters, byte actionCode) {
      this.session = session;
      this.resultListener = resultListener;
      this.statusView = statusView;
      this.countries = countries;
      this.credentials = credentials;
      this.cancelled = false;
      this.isDataRequest = false;
      this.clubData = clubData;
      this.parameters = parameters;
      this.actionCode = actionCode;
   }

   /**
    * Blocks on network I/O for the whole exchange, so it belongs on a thread other than the UI's.
    */
   public final void run() {
      this.doSync();
   }

   /**
    * Only sets the flag; an open connection or a read in progress is not interrupted, and doSync
    * notices at its next check.
    */
   public final void cancel() {
      this.cancelled = true;
   }

   /**
    * Builds, signs, sends and checks one request, then reports a single string to resultListener.
    * Each early return on cancellation skips the listener call.
    */
   private void doSync() {
      byte[] payload;
      this.showStatus("Gathering data");
      if (this.isDataRequest) {
         payload = this.buildEnvelope(this.requestType);
      } else {
         payload = this.buildRequest(this.actionCode);
      }

      // A cancel may arrive while the builder runs; this check stops the task before hashing and
      // network access.
      if (!this.cancelled) {
         payload = this.appendDigest(payload);
         if (!this.cancelled) {
            String result;
            try {
               this.showStatus("Contacting club2web");
               // sendPayload returns null when cancelled after opening, which the following check
               // catches.
               HttpConnection connection = this.sendPayload(payload, this.isDataRequest);
               if (this.cancelled) {
                  return;
               }

               this.showStatus("Waiting for response, please be patient...");
               // Stays 0 when there is no connection; that falls into the non-200 branch and
               // reports code 0.
               int responseCode = 0;
               if (connection != null) {
                  responseCode = connection.getResponseCode();
               }

               // Only 200 counts as success; any other code, redirects included, closes the
               // connection and reports the code.
               if (responseCode == 200) {
                  this.showStatus("club2web is working on it. This may take a few moments...");
                  // readResponse also closes the connection.
                  byte[] response = readResponse(connection);
                  if (this.cancelled) {
                     return;
                  }

                  // parts[0] is the body and parts[1] the trailing 16-byte hash; for a reply under
                  // 16 bytes both are null, verifyDigest rejects it, and the result is the parsing
                  // error text.
                  byte[][] parts = splitDigest(response);
                  byte[] data = parts[0];
                  boolean valid = this.verifyDigest(data, parts[1]);
                  if (valid) {
                     if (this.cancelled) {
                        return;
                     }

                     if (data == null) {
                        result = "Error receiving the data";
                     } else {
                        // parseDownload catches its own IOExceptions and returns an error text, so
                        // only runtime exceptions from malformed items reach the generic catch
                        // below.
                        result = this.parseDownload(data);
                     }
                  } else {
                     result = "Error parsing the data";
                  }
               } else {
                  if (connection != null) {
                     connection.close();
                  }

                  result = new StringBuffer().append("Error uploading data to the server. Code:").append(responseCode).toString();
               }
            } catch (IOException e) {
               // The exception message may be null, in which case StringBuffer appends the text
               // null.
               result = new StringBuffer().append("Error trying to connect to server:\n").append(e.getMessage()).toString();
            } catch (SecurityException e) {
               result = "Connection cancelled. Restart application before re-connecting\n";
            } catch (Exception e) {
               // Catches runtime failures such as a missing request parameter or a negative count
               // in the reply, so the listener still gets a message.
               result = "An error occurred. Please try again.\n";
               e.printStackTrace();
            }

            // Reached on every path that did not return on cancellation, so an uncancelled run
            // makes exactly one listener call.
            this.resultListener.onConnectResult(result);
         }
      }
   }

   /**
    * Opens a POST to the manager chosen by dataRequest and writes the whole payload. The returned
    * connection still has its response pending; the caller reads the status code and body.
    */
   private HttpConnection sendPayload(byte[] payload, boolean dataRequest) throws IOException, SecurityException {
      HttpConnection connection;
      String url;
      if (dataRequest) {
         url = "http://www.sync-server.example/servlets/club2webDataManager";
      } else {
         url = "http://www.sync-server.example/servlets/club2webAccountManager";
      }

      System.out.println(new StringBuffer().append("URL: ").append(url).toString());
      // Content-Length is the exact payload size, so the digest must already be appended before
      // this call.
      connection = openPost(Integer.toString(payload.length), url);
      // A cancel that arrives during Connector.open closes the connection before anything is
      // written and returns null.
      if (this.cancelled) {
         if (connection != null) {
            connection.close();
         }

         return null;
      } else {
         OutputConnection output = (OutputConnection)connection;
         OutputStream out = output.openOutputStream();
         // On a write failure, both the stream and the connection are closed before the exception
         // is rethrown to doSync's IOException handler.
         try {
            out.write(payload);
         } catch (IOException e) {
            out.close();
            connection.close();
            throw e;
         }
         // Closing the output stream completes the request body; the response is read later
         // through the same connection.
         out.close();
         return connection;
      }
   }

   /**
    * Copies the body byte by byte until end of stream, so it does not rely on a Content-Length
    * header. The whole reply is buffered in memory before the stream and connection are closed.
    */
   private static byte[] readResponse(HttpConnection connection) throws IOException {
      InputConnection input = connection;
      DataInputStream in = input.openDataInputStream();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();

      int read;
      while((read = in.read()) != -1) {
         buffer.write(read);
      }

      byte[] bytes = buffer.toByteArray();
      in.close();
      connection.close();
      return bytes;
   }

   /**
    * Reads a UTF message, the hasItems boolean and a signed item-count byte; the message alone is
    * the result unless items are expected. For an item action with items, the result becomes the
    * concatenated per-item texts: for example, items 52 then 61 give the Messages line followed by
    * the Events line.
    */
   private String parseDownload(byte[] data) {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      String errorPrefix = "There was an error processing the download. ";
      String result = null;

      try {
         result = in.readUTF();
         this.hasItems = in.readBoolean();
         byte numItems = in.readByte();
         System.out.println(new StringBuffer().append("numItems: ").append(numItems).toString());
         // Items are read only for these action codes; every other code, including the 0 used by
         // data requests, keeps the server message as the result.
         if (this.hasItems && (this.actionCode == 4 || this.actionCode == 5 || this.actionCode == 7 || this.actionCode == 8 || this.actionCode == 13 || this.actionCode == 9 || this.actionCode == 10 || this.actionCode == 14 || this.actionCode == 15 || this.actionCode == 19 || this.actionCode == 20 || this.actionCode == 21 || this.actionCode == 22 || this.actionCode == 23 || this.actionCode == 24 || this.actionCode == 26 || this.actionCode == 27 || this.actionCode == 28)) {
            // The count is a signed byte, so anything above 127 on the wire reads as negative and
            // lands here as no data.
            if (numItems <= 0) {
               result = "No data to download.";
               return result;
            }

            // Drops the server message so the result lists only item outcomes.
            result = "";

            // each item: id byte, length int, then the item's bytes
            for(byte i = 0; i < numItems; ++i) {
               // Each item's bytes are sliced out before parsing, so a reader that consumes fewer
               // than itemLength bytes does not shift the next item.
               byte itemId = in.readByte();
               System.out.println(new StringBuffer().append("ITEM ID: ").append(itemId).toString());
               int itemLength = in.readInt();
               System.out.println(new StringBuffer().append("itemLength: ").append(itemLength).toString());
               // A negative length throws NegativeArraySizeException, which is not an IOException
               // and reaches doSync's generic handler.
               byte[] item = new byte[itemLength];
               // A short read means the reply ended early; the bare error prefix is returned, and
               // items already applied stay applied.
               if (in.read(item, 0, itemLength) != itemLength) {
                  return errorPrefix;
               }

               // Reader IOExceptions propagate to the catch below, which replaces the accumulated
               // text with the error prefix and message.
               String itemMessage = this.handleItem(itemId, item);
               result = new StringBuffer().append(result).append(itemMessage).toString();
            }
         }
      } catch (IOException e) {
         // Earlier items already written to clubData or DataStore are not rolled back.
         result = new StringBuffer().append(errorPrefix).append(e.getMessage()).toString();
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Maps an item id to its reader and a status line. Ids 51 and 60 share a reader, as do 53 and
    * 59, and 54 and 57 both replace avatarImage. Any other id is skipped with an empty message and
    * its bytes unread.
    */
   private String handleItem(byte itemId, byte[] item) throws IOException {
      String message = "";
      switch(itemId) {
      case 51:
         this.readClubProfiles(item);
         message = "Club Profile(s) Downloaded. \n";
         break;
      case 52:
         this.readMessages(item);
         message = "Messages Downloaded. \n";
         break;
      case 53:
         this.readGroupList(item);
         message = "Choose Group. \n";
         break;
      case 54:
         this.readImage(item);
         message = "Photo downloaded. \n";
         break;
      case 55:
         this.readSports(item);
         message = "Sports Downloaded. \n";
         break;
      case 56:
         this.readBlogs(item);
         message = "Blog Downloaded. \n";
         break;
      case 57:
         this.readImage(item);
         message = "Image Downloaded. \n";
         break;
      case 58:
         this.readUserClubs(item);
         message = "User's clubs Downloaded. \n";
         break;
      case 59:
         this.readGroupList(item);
         message = "Search Completed. \n";
         break;
      case 60:
         this.readClubProfiles(item);
         message = "Search Completed. \n";
         break;
      case 61:
         this.readEvents(item);
         message = "Events Downloaded. \n";
         break;
      case 62:
         this.readFixtures(item);
         message = "Fixtures Downloaded. \n";
         break;
      case 63:
         this.readTrainingSchedules(item);
         message = "Training Schedules Downloaded. \n";
         break;
      default:
         break;
      }

      return message;
   }

   /**
    * Each record is read in a fixed order: two UTF strings, an int, a byte, a UTF string, two
    * floats, two booleans, five UTF strings, a boolean, two UTF strings and a trailing int. The
    * arrays are assigned to clubData only after every record is read, so a truncated item throws
    * EOFException and leaves the previous arrays in place.
    */
   private void readClubProfiles(byte[] data) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      // A negative count throws NegativeArraySizeException; zero yields empty arrays that still
      // replace the old ones.
      int count = in.readInt();
      String[] clubNames = new String[count];
      String[] clubCodes = new String[count];
      int[] clubIds = new int[count];
      byte[] clubLevels = new byte[count];
      String[] clubOwners = new String[count];
      float[] clubRatings = new float[count];
      float[] clubDistances = new float[count];
      boolean[] clubJoined = new boolean[count];
      boolean[] clubMuted = new boolean[count];
      String[] photoNames = new String[count];
      String[] photoUrls = new String[count];
      String[] messageTexts = new String[count];
      String[] messageSenders = new String[count];
      String[] messageTimes = new String[count];
      boolean[] messageReadFlags = new boolean[count];
      String[] friendNames = new String[count];
      String[] friendIds = new String[count];

      for(int i = 0; i < count; ++i) {
         clubNames[i] = in.readUTF();
         clubCodes[i] = in.readUTF();
         System.out.println(clubCodes[i]);
         clubIds[i] = in.readInt();
         clubLevels[i] = in.readByte();
         clubOwners[i] = in.readUTF();
         clubRatings[i] = in.readFloat();
         clubDistances[i] = in.readFloat();
         clubJoined[i] = in.readBoolean();
         clubMuted[i] = in.readBoolean();
         photoNames[i] = in.readUTF();
         photoUrls[i] = in.readUTF();
         messageTexts[i] = in.readUTF();
         messageSenders[i] = in.readUTF();
         messageTimes[i] = in.readUTF();
         System.out.println(new StringBuffer().append("mobile[i]: ").append(messageTimes[i]).toString());
         messageReadFlags[i] = in.readBoolean();
         friendNames[i] = in.readUTF();
         friendIds[i] = in.readUTF();
         System.out.println(new StringBuffer().append("countryCodes[i]: ").append(friendNames[i]).toString());
         // trailing int per record is not used
         in.readInt();
      }

      // The club names are stored in clubData.inviteNames, so code that reads club names must look
      // there.
      this.clubData.inviteNames = clubNames;
      this.clubData.clubCodes = clubCodes;
      this.clubData.clubIds = clubIds;
      this.clubData.clubLevels = clubLevels;
      this.clubData.clubOwners = clubOwners;
      this.clubData.clubRatings = clubRatings;
      this.clubData.clubDistances = clubDistances;
      this.clubData.clubJoined = clubJoined;
      this.clubData.clubMuted = clubMuted;
      this.clubData.photoNames = photoNames;
      this.clubData.photoUrls = photoUrls;
      this.clubData.messageTexts = messageTexts;
      this.clubData.messageSenders = messageSenders;
      this.clubData.messageTimes = messageTimes;
      this.clubData.messageReadFlags = messageReadFlags;
      this.clubData.friendNames = friendNames;
      this.clubData.friendIds = friendIds;
      in.close();
   }

   /**
    * Each record is two UTF strings, an int and a UTF string. The four arrays replace clubData's
    * tag and gift arrays together, so their indexes stay aligned.
    */
   private void readMessages(byte[] data) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      int count = in.readInt();
      String[] tagNames = new String[count];
      String[] tagValues = new String[count];
      int[] tagCounts = new int[count];
      String[] giftNames = new String[count];
      System.out.println("aaaa");

      for(int i = 0; i < count; ++i) {
         tagNames[i] = in.readUTF();
         tagValues[i] = in.readUTF();
         tagCounts[i] = in.readInt();
         giftNames[i] = in.readUTF();
         System.out.println(tagNames[i]);
      }

      this.clubData.tagNames = tagNames;
      this.clubData.tagValues = tagValues;
      this.clubData.tagCounts = tagCounts;
      this.clubData.giftNames = giftNames;
      in.close();
   }

   /**
    * Records hold thirteen fields in the order read below. All thirteen arrays are assigned
    * together after the loop, so index i describes one record across them.
    */
   private void readGroupList(byte[] data) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      int count = in.readInt();
      String[] roomNames = new String[count];
      int[] roomIds = new int[count];
      String[] roomOwners = new String[count];
      String[] roomTopics = new String[count];
      String[] eventNames = new String[count];
      String[] eventDates = new String[count];
      String[] eventPlaces = new String[count];
      String[] eventHosts = new String[count];
      byte[] eventStatuses = new byte[count];
      int[] eventCapacities = new int[count];
      int[] eventAttendees = new int[count];
      String[] eventNotes = new String[count];
      byte[] pollVotes = new byte[count];

      for(int i = 0; i < count; ++i) {
         roomNames[i] = in.readUTF();
         System.out.println(new StringBuffer().append("NAME: ").append(roomNames[i]).toString());
         roomIds[i] = in.readInt();
         roomOwners[i] = in.readUTF();
         roomTopics[i] = in.readUTF();
         eventNames[i] = in.readUTF();
         eventDates[i] = in.readUTF();
         eventPlaces[i] = in.readUTF();
         eventHosts[i] = in.readUTF();
         eventStatuses[i] = in.readByte();
         eventCapacities[i] = in.readInt();
         eventAttendees[i] = in.readInt();
         eventNotes[i] = in.readUTF();
         pollVotes[i] = in.readByte();
      }

      this.clubData.roomNames = roomNames;
      this.clubData.roomIds = roomIds;
      this.clubData.roomOwners = roomOwners;
      this.clubData.roomTopics = roomTopics;
      this.clubData.eventNames = eventNames;
      this.clubData.eventDates = eventDates;
      this.clubData.eventPlaces = eventPlaces;
      this.clubData.eventHosts = eventHosts;
      this.clubData.eventStatuses = eventStatuses;
      this.clubData.eventCapacities = eventCapacities;
      this.clubData.eventAttendees = eventAttendees;
      this.clubData.eventNotes = eventNotes;
      this.clubData.pollVotes = pollVotes;
      in.close();
   }

   /**
    * Decodes the raw bytes with Image.createImage; undecodable data throws
    * IllegalArgumentException, which parseDownload does not catch.
    */
   private void readImage(byte[] data) throws IOException {
      Image image = Image.createImage(data, 0, data.length);
      this.clubData.avatarImage = image;
   }

   /**
    * Writes static fields on ClubCommandHandler, so the lists are shared by every handler instance
    * rather than stored in clubData.
    */
   private void readSports(byte[] data) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      int count = in.readInt();
      String[] groupNames = new String[count];
      String[] clubSports = new String[count];

      for(int i = 0; i < count; ++i) {
         groupNames[i] = in.readUTF();
         clubSports[i] = in.readUTF();
      }

      ClubCommandHandler.groupNames = groupNames;
      ClubCommandHandler.clubSports = clubSports;
      in.close();
   }

   /**
    * Records are UTF, UTF, int, UTF; the arrays replace clubData's avatar and gift fields.
    */
   private void readBlogs(byte[] data) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      int count = in.readInt();
      String[] avatarUrls = new String[count];
      String[] giftCodes = new String[count];
      int[] giftPrices = new int[count];
      String[] giftSenders = new String[count];

      for(int i = 0; i < count; ++i) {
         avatarUrls[i] = in.readUTF();
         giftCodes[i] = in.readUTF();
         giftPrices[i] = in.readInt();
         giftSenders[i] = in.readUTF();
      }

      this.clubData.avatarUrls = avatarUrls;
      this.clubData.giftCodes = giftCodes;
      this.clubData.giftPrices = giftPrices;
      this.clubData.giftSenders = giftSenders;
      in.close();
   }

   /**
    * Unlike the other readers, this one hands the list to DataStore.saveUserClubs rather than to
    * clubData.
    */
   private void readUserClubs(byte[] data) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      int count = in.readInt();
      String[] clubs = new String[count];

      for(int i = 0; i < count; ++i) {
         clubs[i] = in.readUTF();
      }

      this.credentials.saveUserClubs(clubs);
      in.close();
   }

   /**
    * Nine fields per record: UTF, UTF, four ints, UTF, boolean, UTF. The first array is stored as
    * clubData.eventTitles.
    */
   private void readEvents(byte[] data) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      int count = in.readInt();
      String[] inviteNames = new String[count];
      String[] inviteCodes = new String[count];
      int[] inviteStatus = new int[count];
      int[] ratingScores = new int[count];
      int[] ratingCounts = new int[count];
      int[] ratingTotals = new int[count];
      String[] reportTexts = new String[count];
      boolean[] reportResolved = new boolean[count];
      String[] blockedNames = new String[count];

      for(int i = 0; i < count; ++i) {
         inviteNames[i] = in.readUTF();
         inviteCodes[i] = in.readUTF();
         inviteStatus[i] = in.readInt();
         ratingScores[i] = in.readInt();
         ratingCounts[i] = in.readInt();
         ratingTotals[i] = in.readInt();
         reportTexts[i] = in.readUTF();
         reportResolved[i] = in.readBoolean();
         blockedNames[i] = in.readUTF();
      }

      this.clubData.eventTitles = inviteNames;
      this.clubData.inviteCodes = inviteCodes;
      this.clubData.inviteStatus = inviteStatus;
      this.clubData.ratingScores = ratingScores;
      this.clubData.ratingCounts = ratingCounts;
      this.clubData.ratingTotals = ratingTotals;
      this.clubData.reportTexts = reportTexts;
      this.clubData.reportResolved = reportResolved;
      this.clubData.blockedNames = blockedNames;
      in.close();
   }

   /**
    * Eight fields per record: three UTF strings, two ints, a UTF string, a boolean and a UTF
    * string, assigned to clubData once all records parse.
    */
   private void readFixtures(byte[] data) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      int count = in.readInt();
      String[] blockedIds = new String[count];
      String[] shopItems = new String[count];
      String[] shopPrices = new String[count];
      int[] shopStock = new int[count];
      int[] shopSales = new int[count];
      String[] cartItems = new String[count];
      boolean[] cartChecked = new boolean[count];
      String[] orderIds = new String[count];

      for(int i = 0; i < count; ++i) {
         blockedIds[i] = in.readUTF();
         shopItems[i] = in.readUTF();
         shopPrices[i] = in.readUTF();
         shopStock[i] = in.readInt();
         shopSales[i] = in.readInt();
         cartItems[i] = in.readUTF();
         cartChecked[i] = in.readBoolean();
         orderIds[i] = in.readUTF();
      }

      this.clubData.blockedIds = blockedIds;
      this.clubData.shopItems = shopItems;
      this.clubData.shopPrices = shopPrices;
      this.clubData.shopStock = shopStock;
      this.clubData.shopSales = shopSales;
      this.clubData.cartItems = cartItems;
      this.clubData.cartChecked = cartChecked;
      this.clubData.orderIds = orderIds;
      in.close();
   }

   /**
    * Reads count schedules, each with seven flat fields followed by a byte-counted list of (byte,
    * int, int, UTF) entries. For example, entryCount 2 consumes 2 × (1 + 4 + 4) bytes plus two UTF
    * strings. The entry lists become jagged rows of the four 2-D arrays.
    */
   private void readTrainingSchedules(byte[] data) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      int count = in.readInt();
      String[] orderStatuses = new String[count];
      String[] orderDates = new String[count];
      String[] orderNotes = new String[count];
      int[] orderQuantities = new int[count];
      int[] orderPrices = new int[count];
      boolean[] orderPaid = new boolean[count];
      String[] trainingNotes = new String[count];
      // These rows start at a fixed width, but the loop replaces every one with entry-sized
      // arrays, so row length follows each schedule's entryCount.
      byte[][] thumbnailData = new byte[count][21];
      int[][] gridCells = new int[count][21];
      int[][] gridColours = new int[count][21];
      String[][] gridLabels = new String[count][21];

      for(int i = 0; i < count; ++i) {
         orderStatuses[i] = in.readUTF();
         orderDates[i] = in.readUTF();
         orderNotes[i] = in.readUTF();
         orderQuantities[i] = in.readInt();
         orderPrices[i] = in.readInt();
         orderPaid[i] = in.readBoolean();
         trainingNotes[i] = in.readUTF();
         // nested entries for this schedule
         byte entryCount = in.readByte();
         // A negative entryCount throws NegativeArraySizeException; zero gives empty rows.
         byte[] entryBytes = new byte[entryCount];
         int[] entryCells = new int[entryCount];
         int[] entryColours = new int[entryCount];
         String[] entryLabels = new String[entryCount];

         for(byte j = 0; j < entryCount; ++j) {
            entryBytes[j] = in.readByte();
            entryCells[j] = in.readInt();
            entryColours[j] = in.readInt();
            entryLabels[j] = in.readUTF();
         }

         thumbnailData[i] = entryBytes;
         gridCells[i] = entryCells;
         gridColours[i] = entryColours;
         gridLabels[i] = entryLabels;
      }

      this.clubData.orderStatuses = orderStatuses;
      this.clubData.orderDates = orderDates;
      this.clubData.orderNotes = orderNotes;
      this.clubData.orderQuantities = orderQuantities;
      this.clubData.orderPrices = orderPrices;
      // The boolean array is stored as trainingRsvp.
      this.clubData.trainingRsvp = orderPaid;
      this.clubData.trainingNotes = trainingNotes;
      this.clubData.thumbnailData = thumbnailData;
      this.clubData.gridCells = gridCells;
      this.clubData.gridColours = gridColours;
      this.clubData.gridLabels = gridLabels;
      in.close();
   }

   /**
    * Configures the request without sending it; headers must be set before openOutputStream,
    * because a MIDP HttpConnection accepts them only in its setup state.
    */
   private static HttpConnection openPost(String contentLength, String url) throws IOException, SecurityException {
      HttpConnection connection = (HttpConnection)Connector.open(url);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.1");
      connection.setRequestProperty("Content-Language", "en-US");
      connection.setRequestProperty("Accept", "application/octet-stream");
      // Asks for one request per connection, which matches readResponse reading until end of
      // stream.
      connection.setRequestProperty("Connection", "close");
      connection.setRequestProperty("Content-Length", contentLength);
      return connection;
   }

   /**
    * Lays out an account request as the app version, two fixed UTF tags and a one-byte flag, then
    * one section: action byte, body length int and the body. The body always opens with username
    * and password, followed by action-specific fields; actions without a case here send only those
    * two.
    */
   private byte[] buildRequest(byte action) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
      DataOutputStream body = new DataOutputStream(bodyBuffer);

      try {
         // Every action needs username and password strings in parameters.
         body.writeUTF((String)this.parameters.get("username"));
         body.writeUTF((String)this.parameters.get("password"));
         switch(action) {
         case 1:
            body.writeUTF((String)this.parameters.get("club"));
            body.writeUTF((String)this.parameters.get("clubAdminUsername"));
            body.writeUTF((String)this.parameters.get("clubAdminEmail"));
            body.writeUTF((String)this.parameters.get("countryCode"));
            // These casts assume the caller stored Boolean, Integer and Byte objects; any other
            // type throws ClassCastException, which doSync reports as a generic error.
            body.writeBoolean((Boolean)this.parameters.get("isPublic"));
            body.writeBoolean((Boolean)this.parameters.get("allowExternalMsgs"));
            body.writeUTF((String)this.parameters.get("description"));
            body.writeBoolean((Boolean)this.parameters.get("countryConstrain"));
            body.writeUTF((String)this.parameters.get("clubType"));
            body.writeInt((Integer)this.parameters.get("age1"));
            body.writeInt((Integer)this.parameters.get("age2"));
            body.writeByte(((Byte)this.parameters.get("gender")).byteValue());
            body.writeUTF((String)this.parameters.get("town"));
            // Appends the user-info bytes without a length prefix, directly after the town string.
            body.write(this.buildUserInfo());
            break;
         case 2:
            body.writeUTF((String)this.parameters.get("club"));
            body.writeUTF((String)this.parameters.get("code"));
            body.write(this.buildUserInfo());
            break;
         case 4:
            body.writeUTF((String)this.parameters.get("club"));
            break;
         case 5:
            body.writeUTF((String)this.parameters.get("club"));
            break;
         case 6:
            body.writeUTF((String)this.parameters.get("toUsername"));
            body.writeUTF((String)this.parameters.get("message"));
            body.writeUTF((String)this.parameters.get("club"));
            break;
         case 9:
            body.writeUTF((String)this.parameters.get("countryCode"));
            body.writeUTF((String)this.parameters.get("groupName"));
            break;
         case 10:
            body.writeUTF((String)this.parameters.get("memberUsername"));
            break;
         case 11: {
            body.writeByte(((Byte)this.parameters.get("imageType")).byteValue());
            body.writeUTF((String)this.parameters.get("file_type"));
            byte[] photo = (byte[])this.parameters.get("photo_bytes");
            // The photo is length-prefixed so the fields after it can be located; 2048 photo bytes
            // take 4 + 2048 bytes.
            body.writeInt(photo.length);
            body.write(photo);
            break;
         }
         case 12:
            body.writeUTF((String)this.parameters.get("message"));
            body.writeUTF((String)this.parameters.get("club"));
            break;
         case 16: {
            body.writeUTF((String)this.parameters.get("fromEmail"));
            body.writeUTF((String)this.parameters.get("toUsername"));
            body.writeUTF((String)this.parameters.get("email"));
            body.writeUTF((String)this.parameters.get("subject"));
            body.writeUTF((String)this.parameters.get("message"));
            body.writeUTF((String)this.parameters.get("club"));
            body.writeUTF((String)this.parameters.get("file_type"));
            byte[] photo = (byte[])this.parameters.get("photo_bytes");
            body.writeInt(photo.length);
            body.write(photo);
            break;
         }
         case 17: {
            body.writeUTF((String)this.parameters.get("fromEmail"));
            body.writeUTF((String)this.parameters.get("subject"));
            body.writeUTF((String)this.parameters.get("message"));
            body.writeUTF((String)this.parameters.get("club"));
            body.writeUTF((String)this.parameters.get("file_type"));
            byte[] photo = (byte[])this.parameters.get("photo_bytes");
            body.writeInt(photo.length);
            body.write(photo);
            break;
         }
         case 18: {
            body.writeUTF((String)this.parameters.get("title"));
            body.writeUTF((String)this.parameters.get("text"));
            body.writeUTF((String)this.parameters.get("file_type"));
            byte[] photo = (byte[])this.parameters.get("photo_bytes");
            body.writeInt(photo.length);
            body.write(photo);
            break;
         }
         case 19:
            body.writeUTF((String)this.parameters.get("memberUsername"));
            break;
         case 20:
            body.writeUTF((String)this.parameters.get("imageName"));
            body.writeByte(((Byte)this.parameters.get("imageType")).byteValue());
            break;
         case 21:
            body.writeUTF((String)this.parameters.get("memberUsername"));
            break;
         case 24:
            body.writeUTF((String)this.parameters.get("searchUsername"));
            // falls through: a user search also sends the club search fields
         case 23:
            body.writeUTF((String)this.parameters.get("club"));
            body.writeUTF((String)this.parameters.get("clubType"));
            body.writeInt((Integer)this.parameters.get("age1"));
            body.writeInt((Integer)this.parameters.get("age2"));
            body.writeByte(((Byte)this.parameters.get("gender")).byteValue());
            body.writeUTF((String)this.parameters.get("town"));
            body.writeUTF((String)this.parameters.get("countryCode"));
            body.writeBoolean((Boolean)this.parameters.get("exactClubName"));
            break;
         case 25:
            body.writeUTF((String)this.parameters.get("club"));
            body.writeUTF((String)this.parameters.get("clubAdminUsername"));
            body.writeUTF((String)this.parameters.get("clubAdminPassword"));
            body.writeUTF((String)this.parameters.get("clubAdminEmail"));
            body.writeBoolean((Boolean)this.parameters.get("countryConstrain"));
            body.writeInt((Integer)this.parameters.get("age1"));
            body.writeInt((Integer)this.parameters.get("age2"));
            body.writeByte(((Byte)this.parameters.get("gender")).byteValue());
            body.writeUTF((String)this.parameters.get("town"));
            body.writeUTF((String)this.parameters.get("description"));
            break;
         // These three actions share one layout: club name and two int dates.
         case 26:
         case 27:
         case 28:
            body.writeUTF((String)this.parameters.get("club"));
            body.writeInt((Integer)this.parameters.get("date1"));
            body.writeInt((Integer)this.parameters.get("date2"));
            break;
         default:
            break;
         }

         // The header goes to the outer buffer only after the body is complete, because
         // writeOptionalSection needs the body's final length. For a 30-byte body, the section
         // adds 1 + 4 + 30 bytes.
         out.writeUTF(this.session.getAppVersion());
         out.writeUTF("club2web");
         out.writeUTF("en_uk");
         out.writeByte(1);
         writeOptionalSection(bodyBuffer.toByteArray(), out, action);
         body.close();
         bodyBuffer.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      return buffer.toByteArray();
   }

   /**
    * Lays out a data request: app version; clientIds and optionalTags, each as a count byte plus
    * strings; the login block; a locale string; the request type; a section flag; and the section
    * bytes. Only requestType 0 builds a user-info section, tagged 17.
    */
   private byte[] buildEnvelope(byte requestType) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      boolean hasUserInfo = false;

      try {
         ByteArrayOutputStream sectionBuffer = new ByteArrayOutputStream();
         DataOutputStream sections = new DataOutputStream(sectionBuffer);
         if (requestType == 0) {
            byte[] userInfo = this.buildUserInfo();
            // writeOptionalSection returns false when buildUserInfo yields null, so the flag stays
            // 0 and no section bytes follow.
            if (writeOptionalSection(userInfo, sections, (byte)17)) {
               hasUserInfo = true;
            }
         }

         out.writeUTF(this.session.getAppVersion());
         byte clientCount = (byte)clientIds.length;
         out.writeByte(clientCount);

         short i;
         for(i = 0; i < clientCount; ++i) {
            out.writeUTF(clientIds[i]);
         }

         byte tagCount = (byte)optionalTags.length;
         out.writeByte(tagCount);

         for(i = 0; i < tagCount; ++i) {
            out.writeUTF(optionalTags[i]);
         }

         // Written raw with no length prefix, since the block already holds two length-prefixed
         // UTF strings.
         byte[] login = this.buildLoginBlock();
         if (login != null) {
            out.write(login, 0, login.length);
         } else {
            // no login saved: an empty username and password, which the server refuses
            out.writeUTF("");
            out.writeUTF("");
         }
         out.writeUTF("en_uk");
         out.writeByte(requestType);
         // A cancel here returns null instead of a payload, and doSync's following check returns
         // before using it.
         if (this.cancelled) {
            return null;
         }

         byte sectionFlag = 0;
         if (hasUserInfo) {
            sectionFlag = 1;
         }

         // The flag tells the reader whether section bytes follow; with flag 0, the section buffer
         // is empty and nothing else is written.
         out.writeByte(sectionFlag);
         byte[] sectionBytes = sectionBuffer.toByteArray();
         out.write(sectionBytes, 0, sectionBytes.length);
         sections.close();
         sectionBuffer.close();
         buffer.toByteArray();
      } catch (IOException e) {
         e.printStackTrace();
      }

      return buffer.toByteArray();
   }

   // writes id, length and bytes; returns false and writes nothing when the section is null
   private static boolean writeOptionalSection(byte[] section, DataOutputStream out, byte sectionId) throws IOException {
      // For a 5-byte section, the output grows by 10 bytes: 1 for the id, 4 for the length and 5
      // for the data.
      boolean written = false;
      if (section != null) {
         out.writeByte(sectionId);
         int length = section.length;
         out.writeInt(length);
         out.write(section, 0, length);
         written = true;
      }

      return written;
   }

   /**
    * Returns null when no login is saved, which buildEnvelope replaces with two empty UTF strings.
    * Otherwise it returns the first two entries of the stored array as UTF strings.
    */
   private byte[] buildLoginBlock() throws IOException {
      byte[] block = null;
      String[] login = this.credentials.loadVclub();
      if (login != null) {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeUTF(login[0]);
         out.writeUTF(login[1]);
         block = buffer.toByteArray();
      }

      return block;
   }

   /**
    * Builds the block only when loadPersonal returns false; otherwise it returns null and callers
    * write no section. clubData.reset runs only after every field has been serialised.
    */
   private byte[] buildUserInfo() throws IOException {
      byte[] info = null;
      boolean saved = this.credentials.loadPersonal();
      if (!saved) {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         System.out.println(new StringBuffer().append("user.usersDateSaved: ").append(this.clubData.userId).toString());
         out.writeInt(this.clubData.userId);
         out.writeInt(this.clubData.age);
         // Two bytes follow the two ints: sizeCode and a constant zero.
         out.writeByte(this.clubData.sizeCode);
         out.writeByte(0);
         out.writeUTF(this.clubData.name);
         // heightCm is used as an index into countryCodes; a value outside the array throws
         // ArrayIndexOutOfBoundsException.
         out.writeUTF(this.countries.countryCodes[this.clubData.heightCm]);
         out.writeUTF(this.clubData.city);
         out.writeUTF(this.clubData.country);
         out.writeBoolean(this.clubData.showProfile);
         out.writeUTF(this.clubData.bio);
         info = buffer.toByteArray();
         this.clubData.reset();
      }

      return info;
   }

   // returns the payload followed by its digest
   private byte[] appendDigest(byte[] payload) {
      // With a 16-byte digest, a 100-byte payload becomes 116 bytes, data first and hash last, the
      // same layout splitDigest expects on replies.
      byte[] hash = digest(payload);
      int length = payload.length;
      int hashLength = hash.length;
      byte[] result = new byte[length + hashLength];

      int pos;
      for(pos = 0; pos < length; ++pos) {
         result[pos] = payload[pos];
      }

      int i = 0;

      while(i < hashLength) {
         result[pos] = hash[i];
         ++i;
         ++pos;
      }

      return result;
   }

   /**
    * The HashUtil instance is not kept; the static call does the work. verifyDigest accepts only
    * 16-byte results.
    */
   private static byte[] digest(byte[] data) {
      new HashUtil();
      return HashUtil.digest(data);
   }

   // splits a response into {data, 16-byte digest}; both null when it is shorter than 16 bytes
   private static byte[][] splitDigest(byte[] response) {
      // A 40-byte reply gives 24 data bytes, with the last 16 as the hash; exactly 16 bytes gives
      // empty data and a full hash.
      int length = response.length;
      byte[] hash = null;
      byte[] data = null;
      if (length >= 16) {
         int dataLength = length - 16;
         hash = new byte[16];
         data = new byte[dataLength];

         int pos;
         for(pos = 0; pos < dataLength; ++pos) {
            data[pos] = response[pos];
         }

         int i = 0;

         while(i < 16) {
            hash[i] = response[pos];
            ++i;
            ++pos;
         }
      }

      return new byte[][]{data, hash};
   }

   /**
    * Recomputes the digest over the body and compares all 16 bytes. A null expected hash, or
    * either hash not being 16 bytes long, fails.
    */
   private boolean verifyDigest(byte[] data, byte[] expected) {
      if (expected == null) {
         return false;
      }

      boolean valid = true;
      byte[] actual = digest(data);
      if (actual.length == 16 && expected.length == 16) {
         for(byte i = 0; i < 16; ++i) {
            if (actual[i] != expected[i]) {
               return false;
            }
         }
      } else {
         valid = false;
      }

      return valid;
   }

   /**
    * Called from the worker thread; ProgressCanvas.setStatus receives each progress message in
    * order.
    */
   private void showStatus(String message) {
      this.statusView.setStatus(message);
   }
}
