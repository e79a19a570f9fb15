/*
 * Keeps static, process-wide game services. It chooses the language from the HO-LangList
 * application property or the device locale, and loads the matching text resource whole into
 * memory behind resourceStream. It also maps key codes to button numbers, plays throttled key
 * sounds, and reads sequentially through a data set split into 64 KB resource files. The reader
 * keeps one 256-byte window: blockStart is the window's absolute start and bitPosition is the read
 * position, counted in bytes. loadIndex must run before readEntry, since it sets resourcePrefix
 * and fills the entry table.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Localization {
   private static Localization instance = null;
   static int screenHeight = 0;
   static int screenWidth = 0;
   private static int backgroundColor = 12632256;
   private static int textColor = 255;
   private static BitmapFont currentMenu = null;
   private static int fontSize = 12;
   private static String language = null;
   private static String resourceBase = null;
   static boolean[] languageAvailable;
   static int availableLanguageCount;
   private static boolean englishVariantSwap = false;
   private static byte[] resourceBytes;
   public static byte languageIndex = 0;
   protected static DataInputStream resourceStream;
   private static boolean keyRepeatEnabled = true;
   private static SoundPlayer soundManager;
   private static int pendingKey = -1;
   private static long lastVibrateTime;
   private static String resourcePrefix = null;
   private static int blockIndex = 0;
   private static int blockOffset = 0;
   private static char blockLetter = 65;
   private static InputStream blockStream;
   private static byte[] blockBuffer = null;
   private static int blockStart = -1;
   private static boolean blockLoaded = false;
   public static byte[] scratchBytes = null;
   public static int bitPosition = 0;
   public static boolean ready = false;
   private static byte[] shortBuffer = new byte[2];
   private static byte[] byteBuffer = new byte[1];
   private static boolean suspended = false;
   private static boolean tableLoaded = false;
   public static int totalSize = -1;
   public static int entryCount = -1;
   public static int entryBits = -1;
   public static int[] entryOffsets = null;
   public static byte[] entryTypes = null;
   static int currentOffset;
   static int currentLength;
   public static final String[] localeTags = new String[]{"en-GB", "fr-FR", "de-DE", "it-IT", "es-ES"};
   /**
    * Rows are phrases and columns follow the order of localeTags, so uiStrings[r][languageIndex]
    * gives phrase r in the chosen language; row 0 names each language in that language.
    */
   static final String[][] uiStrings = new String[][]{{"ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL"}, {"Select", "Sélect.", "Wählen", "Seleziona", "Selec."}, {"Exit", "Quitter", "Beenden", "Esci", "Salir"}, {"Back", "Retour", "Zurück", "Indietro", "Atrás"}, {"Continue", "Continuer", "Weiter", "Continua", "Continuar"}, {"Scroll", "Suite", "Scrollen", "Avanzare", "Avanzar"}, {"Retry?", "Retenter", "Wiederholen?", "Riprova", "¿Reintentar?"}, {"Buy", "Acheter", "Kaufen", "Compra", "Comprar"}, {"No", "Non", "Nein", "No", "No"}, {"Yes", "Oui", "Ja", "Sì", "Sí"}, {"Pause", "Pause", "Pause", "Pausa", "Pausa"}, {"Loading", "Chargement", "Lädt", "Caricamento", "Cargando"}, {"Game Suspended - Press any key to resume", "Partie interrompue - Appuie sur une touche pour reprendre.", "Spiel unterbrochen - drücke beliebige Taste, um fortzufahren", "Partita Sospesa - Premi un tasto per riprendere", "En pausa - Pulsa cualquier tecla para reanudar"}};

   static Game getTheme() {
      return GameMidlet.game;
   }

   /**
    * Only the first instance becomes the singleton and sets up the canvas; later constructions
    * change nothing. The size is fixed, so fontSize is 320 >> 4 = 20, and the floor of 8 only
    * matters for smaller heights.
    */
   public Localization() {
      if(instance == null) {
         instance = this;
         MainCanvas.start2();
         MainCanvas canvas = MainCanvas.instance;
         screenWidth = 240;
         screenHeight = 320;
         fontSize = screenHeight >> 4;
         if(fontSize < 8) {
            fontSize = 8;
         }
      }

   }

   void onSoftKeyPressed(boolean left) {
   }

   void onSoftKeyReleased(boolean left) {
   }

   void onKeyPressed(int keyCode) {
   }

   void onKeyReleased(int keyCode) {
   }

   void update() {
   }

   void render(Graphics g) {
   }

   void onPause() {
   }

   void onResume() {
   }

   /**
    * Returns false if the request throws. Otherwise it stops the main loop and passes on the
    * platform's answer, which under MIDP is true when the MIDlet must exit before the request can
    * be served.
    */
   static boolean openUrl(String url) {
      boolean platformRequest;
      try {
         platformRequest = GameMidlet.instance.platformRequest(url);
      } catch (Exception e) {
         return false;
      }

      MainCanvas.running = false;
      return platformRequest;
   }

   static void collectGarbage() {
      System.gc();
   }

   static void exitApp() {
      GameMidlet.instance.notifyDestroyed();
   }

   static void vibrate2(int duration) {
      MainCanvas.getDisplay().vibrate(300);
   }

   static void drawOverlay(Graphics g) {
   }

   /**
    * Soft keys get buttons 3 and 4. Each negative navigation code shares a button with one digit
    * key (character codes 50, 52, 53, 54, 56 for 2, 4, 5, 6, 8), so keypad and navigation keys act
    * alike. * and # get their own numbers and any other code yields 0.
    */
   static final int keyToButton(int keyCode) {
      if(keyCode == -6) {
         return 3;
      } else if(keyCode == -7) {
         return 4;
      } else {
         switch(keyCode) {
         case -5:
         case 53:
            return 8;
         case -4:
         case 54:
            return 5;
         case -3:
         case 52:
            return 2;
         case -2:
         case 56:
            return 6;
         case -1:
         case 50:
            return 1;
         case 35:
            return 12;
         case 42:
            return 11;
         default:
            return 0;
         }
      }
   }

   /**
    * Marks in languageAvailable every tag found in the HO-LangList property; en-GB also counts
    * when only en-US is listed, and then englishVariantSwap makes loadBabble open the en-US file.
    * Returns the index when exactly one language matches, otherwise -1; with no property or no
    * match every language is marked available.
    */
   public static int detectLanguage() {
      System.gc();
      int len = localeTags.length;
      System.gc();
      languageAvailable = new boolean[len];
      System.gc();
      availableLanguageCount = 0;
      int foundIndex = -1;
      String list;
      if((list = GameMidlet.instance.getAppProperty("HO-LangList")) != null) {
         for(int i = 0; i < len; ++i) {
            if(list.indexOf(localeTags[i]) >= 0) {
               languageAvailable[i] = true;
               foundIndex = i;
               ++availableLanguageCount;
            } else if(localeTags[i].compareTo("en-GB") == 0 && list.indexOf("en-US") >= 0 || localeTags[i].compareTo("en-US") == 0 && list.indexOf("en-GB") >= 0) {
               englishVariantSwap = true;
               languageAvailable[i] = true;
               foundIndex = i;
               ++availableLanguageCount;
            }
         }
      }

      if(availableLanguageCount == 1) {
         return foundIndex;
      } else {
         if(availableLanguageCount == 0) {
            availableLanguageCount = len;

            for(int i = 0; i < len; ++i) {
               languageAvailable[i] = true;
            }
         }

         return -1;
      }
   }

   /**
    * Falls back to the microedition.locale property when no locale is given. A case-insensitive
    * full match returns the index; otherwise a match on the first two letters returns the index
    * with bit 0x8000 set, e.g. fr-CA gives 1 | 0x8000 = 0x8001; no match gives -1.
    */
   private static int findLocaleIndex(String locale) {
      int result = -1;

      try {
         if(locale == null) {
            locale = System.getProperty("microedition.locale");
         }
      } catch (Exception e) {
         locale = null;
      }

      if(locale != null) {
         for(int i = 0; i < localeTags.length; ++i) {
            if(localeTags[i].toLowerCase().compareTo(locale.toLowerCase()) == 0) {
               return i;
            }
         }

         if(result == -1) {
            // Only the language part matches: flag the result with 0x8000
            for(int i = 0; i < localeTags.length; ++i) {
               if(localeTags[i].toLowerCase().substring(0, 2).compareTo(locale.toLowerCase().substring(0, 2)) == 0) {
                  return i | 0x8000;
               }
            }

            return result;
         }
      }

      return result;
   }

   /**
    * A negative hint asks for the device locale, defaulting to index 0; masking with 0x7fff drops
    * the partial-match flag, so 0x8001 selects index 1. The file named resourceName plus a dot and
    * the tag starts with a big-endian int length followed by that many bytes, all kept in
    * resourceBytes.
    */
   public static void loadBabble(String resourceName, String mode, int languageHint) {
      InputStream stream = null;
      DataInputStream dataStream = null;

      try {
         if(languageHint < 0) {
            languageHint = findLocaleIndex(null);
            if(languageHint == -1) {
               languageHint = 0;
            }
         }

         languageIndex = (byte)(languageHint & 0x7fff);
         String tag = localeTags[languageIndex];
         if(englishVariantSwap) {
            if(tag.compareTo("en-GB") == 0) {
               tag = "en-US";
            } else if(tag.compareTo("en-US") == 0) {
               tag = "en-GB";
            }
         }

         try {
            stream = resourceName.getClass().getResourceAsStream(resourceName + "." + tag);
         } catch (Exception e) {
         }

         // A missing en-US file, as can happen after the English swap, falls back to the en-GB
         // file.
         if(stream == null && tag.equals("en-US")) {
            stream = resourceName.getClass().getResourceAsStream(resourceName + ".en-GB");
         }

         dataStream = new DataInputStream(stream);
         int length = dataStream.readInt();
         resourceBytes = new byte[length];

         int offset = 0;
         // read may return fewer bytes than asked, so the loop repeats until the running offset
         // reaches the length.
         while((offset += dataStream.read(resourceBytes, offset, length - offset)) < length) {
         }
      } catch (IOException e) {
         (new StringBuffer()).append("ERROR: Couldn't load babble file.").append(e).toString();
      }

      try {
         if(dataStream != null) {
            dataStream.close();
         }
      } catch (Exception e) {
         ;
      }

      try {
         if(stream != null) {
            stream.close();
         }
      } catch (Exception e) {
         ;
      }

      // Both streams are closed first; later text reads come from this in-memory copy.
      resourceStream = new DataInputStream(new ByteArrayInputStream(resourceBytes));
      System.gc();
   }

   static String getAppProperty(String key) {
      return GameMidlet.instance.getAppProperty(key);
   }

   /**
    * Created once, so later calls keep the first segment list; the two arrays pair up by index
    * with the segments, the eighth differing from the first seven.
    */
   static void initSoundManager(String[] segmentNames) {
      if(soundManager == null) {
         soundManager = new SoundPlayer(segmentNames, new boolean[]{false, false, false, false, false, false, false, true}, new int[]{500, 500, 500, 500, 500, 500, 500, 57600});
      }

   }

   /**
    * Any playing sound is stopped before the flag changes.
    */
   static void setKeyRepeat(boolean repeat) {
      stopSounds();
      keyRepeatEnabled = repeat;
   }

   private static void stopSounds() {
      if(soundManager != null) {
         SoundPlayer.stopPlayer();
      }

   }

   static void silence() {
      stopSounds();
   }

   /**
    * Plays only when enabled and at least 500 ms after the last play, so rapid key presses don't
    * stack sounds; needs initSoundManager to have run. The force argument is not consulted.
    */
   static void playKeySound(int keyCode, boolean force) {
      int sound = keyCode;
      if(keyRepeatEnabled && System.currentTimeMillis() - lastVibrateTime >= 500L) {
         lastVibrateTime = System.currentTimeMillis();
         soundManager.requestPlay(sound, true);
      }

   }

   static void resetKeyState() {
      try {
         stopSounds();
         pendingKey = -1;
      } catch (Exception e) {
         ;
      }

   }

   /**
    * The reset always zeroes the position, so this sets it to bitCount bytes from the start of the
    * data rather than moving relative to the current position; fillBuffer then reopens files when
    * that target lies before the window.
    */
   public static void skipBits(int bitCount) {
      resetBitStream();
      bitPosition += bitCount;
   }

   /**
    * On a fresh start, blockStart = -256 and blockOffset = 65536 place the window just before the
    * data and mark the current file as used up, so the first fillBuffer steps blockLetter up from
    * 64, opens the first file and aligns the window.
    */
   private static void resetBitStream() {
      if(blockLoaded) {
         bitPosition = 0;
      } else {
         blockStart = -256;
         blockIndex = -1;
         blockOffset = 65536;
         blockLetter = 64;
         blockLoaded = true;
         if(blockBuffer == null) {
            blockBuffer = new byte[256];
         }

         try {
            blockStream.read(blockBuffer);
         } catch (Exception e) {
            ;
         }

         bitPosition = 0;
      }

   }

   /**
    * Two bytes, little-endian: bytes 0x34 then 0x12 give 0x1234.
    */
   public static int readShort() {
      fillBuffer(shortBuffer);
      return shortBuffer[0] & 255 | (shortBuffer[1] & 255) << 8;
   }

   /**
    * Each element takes one byte, read unsigned, so values range from 0 to 255.
    */
   public static short[] readShorts(short[] out) {
      if(out != null) {
         byte[] raw = new byte[out.length];
         fillBuffer(raw);

         for(int i = 0; i < out.length; ++i) {
            out[i] = (short)(raw[i] & 255);
         }
      }

      return out;
   }

   public static byte[] readBytes(byte[] out) {
      if(out != null) {
         fillBuffer(out);
      }

      return out;
   }

   private static short[] readShortArray(int count) {
      short[] values = new short[count];
      values = readShorts(values);
      return values;
   }

   public static int readByte() {
      fillBuffer(byteBuffer);
      return byteBuffer[0] & 255;
   }

   // Data is read through a 256-byte buffer from files of 64 KB each,
   // named by the prefix followed by consecutive letters.
   private static void fillBuffer(byte[] dest) {
      int remaining = dest.length;
      int destPos = 0;

      int take;
      // take is the offset inside the window. A position before the window can't be reached by
      // reading forward, so the stream is reset while the target position is kept, and take is
      // recomputed from the fresh window.
      if((take = bitPosition - blockStart) < 0) {
         int thirdWayLoc = bitPosition;
         closeBlockStream();
         resetBitStream();
         bitPosition = thirdWayLoc;
         take = thirdWayLoc - blockStart;
      }

      int count;
      do {
         // The target lies past the window, so whole 256-byte chunks are read until it falls
         // inside.
         if(take >= 256) {
            int match;
            // If skipping that far passes the end of the current 64 KB file, the loop advances the
            // letter once per file crossed. From a fresh start with target 70000, match is 135536
            // and two steps reach letter 66, leaving blockStart 65280 and take 4720. Then 18 chunk
            // reads leave blockStart at 69888 with take 112.
            if((match = blockOffset + take - 256) >= 65536) {
               int newStart = blockStart - blockOffset + 256;

               do {
                  match -= 65536;
                  newStart += 65536;
                  ++blockIndex;
                  ++blockLetter;
               } while(match >= 65536);

               blockStart = newStart - 256;
               take = bitPosition - blockStart;
               blockOffset = 0;

               try {
                  if(blockStream != null) {
                     blockStream.close();
                  }
               } catch (Exception e) {
                  ;
               }

               String match1 = resourcePrefix + blockLetter;
               blockStream = match1.getClass().getResourceAsStream(match1);
            }

            do {
               try {
                  int got = 0;
                  int r;
                  // Fills one chunk, looping because read can return short counts.
                  while(got < 256 && (r = blockStream.read(blockBuffer, got, 256 - got)) > 0) {
                     got += r;
                  }
                  blockStart += 256;
                  blockOffset += 256;
                  take -= 256;
               } catch (Exception e) {
                  ;
               }
            } while(take >= 256);
         }

         // Copies only what the window still holds; if more is wanted, take reaches 256 and the
         // next pass reads the following chunk.
         count = Math.min(remaining, 256 - take);
         System.arraycopy(blockBuffer, take, dest, destPos, count);
         take += count;
         destPos += count;
         bitPosition += count;
      } while((remaining -= count) > 0);

   }

   public static void releaseResources() {
      closeBlockStream();
   }

   /**
    * Drops the stream and window and clears blockLoaded, so the next read starts again from the
    * first file.
    */
   public static void closeBlockStream() {
      if(blockStream != null) {
         try {
            blockStream.close();
         } catch (Exception e) {
            ;
         }
      }

      blockStream = null;
      blockBuffer = null;
      blockLoaded = false;
      System.gc();
   }

   static short unsignedByte(byte value) {
      return (short)(value & 255);
   }

   static byte toSignedByte(int value) {
      return (byte)value;
   }

   /**
    * Runs once. The header is six bytes: a 24-bit little-endian total size, a 16-bit entry count
    * and entryBits. Each entry then has four bytes, a 24-bit offset and a type; offset bytes 0x10,
    * 0x27, 0x00 give 10000.
    */
   static void loadIndex(String resourceName) {
      if(!tableLoaded) {
         tableLoaded = true;
         resourcePrefix = resourceName;
         resetBitStream();
         short[] header = readShortArray(6);
         totalSize = header[0] + (header[1] << 8) + (header[2] << 16);
         entryCount = header[3] + (header[4] << 8);
         entryBits = header[5];
         entryOffsets = new int[entryCount];
         entryTypes = new byte[entryCount];

         for(int i = 0; i < entryCount; ++i) {
            short[] record = new short[4];
            record = readShorts(record);
            entryOffsets[i] = record[0] + (record[1] << 8) + (record[2] << 16);
            entryTypes[i] = (byte)record[3];
         }

         tableLoaded = true;
         closeBlockStream();
      }

   }

   /**
    * Returns 0 before loadIndex has filled the table; stored types -4 to -1 (raw bytes 252 to 255)
    * pass through, and any other value reads as 1.
    */
   static int getEntryType(int index) {
      if(entryTypes == null) {
         return 0;
      } else {
         return entryTypes[index] < 0 && entryTypes[index] >= -4?entryTypes[index]:1;
      }
   }

   /**
    * Only types -4 and -3 yield data; others give null. After seeking to the entry offset, a
    * 4-byte header holds the length in its last three bytes, little-endian, and that many bytes
    * follow. The stream is closed afterwards, so each call reopens from the first file.
    */
   static byte[] readEntry(int index) {
      switch(getEntryType(index)) {
      case -4:
      case -3:
         skipBits(currentOffset = entryOffsets[index]);
         short[] header = readShortArray(4);
         currentOffset += 4;
         byte[] result = new byte[currentLength = header[1] + (header[2] << 8) + (header[3] << 16)];
         result = readBytes(result);
         currentOffset = 0;
         closeBlockStream();
         return result;
      default:
         return null;
      }
   }
}
