/*
 * Loads a game's packed resource file and frees its assets for a Nokia full-screen canvas that
 * also holds M3G 3D scene objects. loadData opens the file and reads its sections in a fixed
 * order: a skipped offset table, strings into texts, a skipped data block, entity records through
 * Entity.load, and sprite records that are then linked to entities by type. loadTable parses one
 * entry of an in-memory byte blob into map, short-table or short-array fields. The stream helpers
 * build big-endian values one byte at a time. releaseResources drops every static reference so the
 * collector can reclaim them.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;

/**
 * All state is in static fields, so every method shares one set of assets.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
   public static int gameState;
   private static float[] scratchFloat = new float[4];
   public static float scaleFactor;
   public static boolean active = true;
   public static DirectGraphics directGraphics = null;
   static Graphics3D g3d = Graphics3D.getInstance();
   /**
    * Filled by readStringTable in file order, so an index here is the string's position in the
    * resource.
    */
   public static String[] texts;
   private static Image screenImage;
   private static Image overlayImage;
   static int[] fontOffsets;
   static int[][] cellTypes;
   /**
    * The leading slash makes the lookup start at the root of the application archive, not at the
    * package of the class used to load it.
    */
   private static String resourcePath = "/o.bin";
   private static Image backgroundImage;
   private static Image frameImage;
   private static Image panelImage;
   private static Image buttonImage;
   private static Image iconImage;
   private static Image cursorImage;
   private static Image arrowImage;
   private static Image barImage;
   private static Image boxImage;
   private static Image lineImage;
   private static Image markImage;
   private static Image numberImage;
   private static Image logoImage;
   private static Image pointerImage;
   private static Image scoreImage;
   private static Image tileImage;
   private static Image textImage;
   private static Image titleImage;
   private static Image[] images = new Image[16];
   private static Image loadingImage;
   static Graphics mainGraphics;
   static Graphics backGraphics;
   static Graphics bufferGraphics;
   private static char[] charBuf = new char[10];
   private static String text;
   /**
    * Filled by loadTable entry 0 and indexed as [row][column][byte], each innermost record exactly
    * 8 bytes.
    */
   static byte[][][] mapData = (byte[][][])null;
   private static int[] scores = new int[20];
   public static int[] indexSlots = new int[5];
   public static int[] polyY = new int[5];
   /**
    * primaryTable comes from loadTable entry 2 and secondaryTable from entry 5; rows may differ in
    * length.
    */
   public static short[][] primaryTable;
   public static short[][] secondaryTable;
   public static int offsetX;
   public static int offsetY;
   private static Camera camera = null;
   public static float[] matrix = new float[16];
   private static Entity entity;
   public static Group mainPivot = null;
   public static Group shoulderPivot = null;
   public static SkinnedMesh skinnedMesh = null;
   public static Group headPivot = null;
   public static Mesh headMesh = null;
   public static Group bgGroup = null;
   public static Group arenaRing = null;
   public static Group auxGroup = null;
   public static Background gameBackground = null;
   public static Light mainLight = null;
   public static byte[] ballData = null;
   public static VertexArray ballUV = null;
   private static Transform pivotTransform = new Transform();
   private static Transform scratchTransform2 = new Transform();
   private static int[][] indexRows = (int[][])null;
   private static int[][] pointsY = (int[][])null;
   private static boolean[][] flagRows = (boolean[][])null;
   private static int[][] altPointsX = (int[][])null;
   private static int[][] altPointsY = (int[][])null;
   private static boolean[][] altPointsVisible = (boolean[][])null;
   private static int[] ringBuffer = new int[7361];
   private static int[] boneMap = new int[92];
   private static long[] pressTimes = new long[14];
   private static long[] durations = new long[14];
   public static byte[] dataBytes;
   static byte[] buffer;
   private static byte[][] byteRows;
   /**
    * Filled by loadTable entry 3.
    */
   static short[] shortValues;
   private static byte[][] byteGrid = new byte[32][7];
   private static byte[] slotFlags = new byte[32];
   private static byte[] slotStates = new byte[32];
   private static byte[] workBytes = new byte[48];
   private static byte[] largeBuffer = new byte[64];
   private static byte[] tempBytes;
   private static byte[][] byteTable;
   private static byte[] extraBytes;
   private static byte[] inputBytes = new byte[267];
   private static byte[] outputBytes = new byte[267];
   private static byte[][] nameBytes = new byte[10][12];

   /**
    * Field initializers never run again after this, so arrays and objects created at declaration
    * (scores, matrix, pivotTransform, g3d) stay null after this call. Call it only once nothing
    * will draw or read these fields.
    */
   private static void releaseResources() {
      try {
         panelImage = null;
         iconImage = null;
         numberImage = null;
         markImage = null;
         logoImage = null;
         pointerImage = null;
         scoreImage = null;
         tileImage = null;
         buttonImage = null;
         arrowImage = null;
         bufferGraphics = null;
         boxImage = null;
         lineImage = null;
         fontOffsets = null;
         titleImage = null;
         loadingImage = null;
         camera = null;
         mainPivot = null;
         shoulderPivot = null;
         skinnedMesh = null;
         headPivot = null;
         headMesh = null;
         bgGroup = null;
         arenaRing = null;
         auxGroup = null;
         gameBackground = null;
         mainLight = null;
         ballData = null;
         ballUV = null;
         boxImage = null;
         mainGraphics = null;
         lineImage = null;
         backGraphics = null;
         buffer = null;
         ringBuffer = null;
         scratchFloat = null;
         directGraphics = null;
         g3d = null;
         screenImage = null;

         // Each loop tests its outer array for null, so a second call finds every array already
         // null and skips the loop rather than throwing.
         int i;
         for(i = 0; texts != null && i < texts.length; ++i) {
            texts[i] = null;
         }
         texts = null;
         overlayImage = null;
         fontOffsets = null;

         for(i = 0; cellTypes != null && i < cellTypes.length; ++i) {
            cellTypes[i] = null;
         }
         cellTypes = (int[][])null;
         backgroundImage = null;
         frameImage = null;
         panelImage = null;
         buttonImage = null;
         iconImage = null;
         cursorImage = null;
         arrowImage = null;
         barImage = null;
         boxImage = null;
         lineImage = null;
         markImage = null;
         numberImage = null;
         logoImage = null;
         pointerImage = null;
         scoreImage = null;
         tileImage = null;
         textImage = null;
         titleImage = null;

         for(i = 0; images != null && i < images.length; ++i) {
            images[i] = null;
         }
         images = null;
         loadingImage = null;
         mainGraphics = null;
         backGraphics = null;
         bufferGraphics = null;
         text = null;

         for(i = 0; mapData != null && i < mapData.length; ++i) {
            for(int j = 0; mapData[i] != null && j < mapData[i].length; ++j) {
               mapData[i][j] = null;
            }

            mapData[i] = (byte[][])null;
         }
         mapData = (byte[][][])null;
         scores = null;
         indexSlots = null;
         polyY = null;

         for(i = 0; primaryTable != null && i < primaryTable.length; ++i) {
            primaryTable[i] = null;
         }
         primaryTable = (short[][])null;

         for(i = 0; secondaryTable != null && i < secondaryTable.length; ++i) {
            secondaryTable[i] = null;
         }
         secondaryTable = (short[][])null;
         camera = null;
         matrix = null;
         entity = null;
         mainPivot = null;
         shoulderPivot = null;
         skinnedMesh = null;
         headPivot = null;
         headMesh = null;
         bgGroup = null;
         arenaRing = null;
         auxGroup = null;
         gameBackground = null;
         mainLight = null;
         ballData = null;
         ballUV = null;
         pivotTransform = null;
         scratchTransform2 = null;

         for(i = 0; indexRows != null && i < indexRows.length; ++i) {
            indexRows[i] = null;
         }
         indexRows = (int[][])null;

         for(i = 0; pointsY != null && i < pointsY.length; ++i) {
            pointsY[i] = null;
         }
         pointsY = (int[][])null;

         for(i = 0; flagRows != null && i < flagRows.length; ++i) {
            flagRows[i] = null;
         }
         flagRows = (boolean[][])null;

         for(i = 0; altPointsX != null && i < altPointsX.length; ++i) {
            altPointsX[i] = null;
         }
         altPointsX = (int[][])null;

         for(i = 0; altPointsY != null && i < altPointsY.length; ++i) {
            altPointsY[i] = null;
         }
         altPointsY = (int[][])null;

         for(i = 0; altPointsVisible != null && i < altPointsVisible.length; ++i) {
            altPointsVisible[i] = null;
         }
         altPointsVisible = (boolean[][])null;
         ringBuffer = null;
         boneMap = null;
         pressTimes = null;
         durations = null;
         dataBytes = null;

         for(i = 0; byteRows != null && i < byteRows.length; ++i) {
            byteRows[i] = null;
         }
         byteRows = (byte[][])null;

         for(i = 0; byteGrid != null && i < byteGrid.length; ++i) {
            byteGrid[i] = null;
         }
         byteGrid = (byte[][])null;
         slotStates = null;
         workBytes = null;
         largeBuffer = null;
         slotFlags = null;
         tempBytes = null;

         for(i = 0; byteTable != null && i < byteTable.length; ++i) {
            byteTable[i] = null;
         }
         byteTable = (byte[][])null;
         extraBytes = null;
         inputBytes = null;
         outputBytes = null;

         for(i = 0; nameBytes != null && i < nameBytes.length; ++i) {
            nameBytes[i] = null;
         }
         nameBytes = (byte[][])null;
         // The collection is only requested; the short pause gives the runtime a moment to act on
         // it before the caller goes on.
         System.gc();
         Thread.sleep(20L);
      } catch (Exception var6) {
         var6.printStackTrace();
      }

   }

   private static void loadData() {
      try {
         // getResourceAsStream returns null when the file is absent; the first read then throws,
         // which the catch below prints, leaving every field from the later sections unset.
         DataInputStream in = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
         // The file opens with a count of 4-byte entries that are not used here; a count of 5
         // skips 20 bytes.
         int index = readUnsignedShort(in);
         in.skipBytes(index << 2);

         // These calls must follow the file's section order, because each one leaves the stream at
         // the start of the next section and none can seek back.
         readStringTable(in);
         readDataBlock(in);
         readEntityBlock(in);
         readBoneBlock(in);

         in.close();
      } catch (Exception var11) {
         var11.printStackTrace();
      }

   }

   private static void readStringTable(DataInputStream in) throws Exception {
      // The count is followed by count 4-byte entries, which are skipped, and then count strings
      // in readUTF format, each a 2-byte length and its modified UTF-8 bytes.
      int count = readUnsignedShort(in);
      in.skipBytes(count << 2);
      texts = new String[count];

      for(int i = 0; i < count; ++i) {
         texts[i] = in.readUTF();
      }

   }

   private static void readDataBlock(DataInputStream in) throws Exception {
      int count = readUnsignedShort(in);
      // Each table entry is 4 bytes, so a count of 3 reads 12 bytes.
      int bufferSize = count << 2;
      byte[] buffer = new byte[bufferSize];
      readFully(in, buffer, 0, bufferSize);
      in.skip(12L);
      // Together the two skips move past as many bytes as the int readBigEndianInt takes from the
      // table's first four bytes; with a value of 100 that is 12 plus 88.
      in.skip((long)(readBigEndianInt(buffer, 0) - 12));
   }

   private static void readEntityBlock(DataInputStream in) throws Exception {
      int count = readUnsignedShort(in);
      // The table is skipped and Entity.load reads the rest of the section directly from the
      // stream.
      in.skipBytes(count << 2);
      Entity.load(in);
   }

   private static void readBoneBlock(DataInputStream in) throws Exception {
      int count = readUnsignedShort(in);
      // A new array replaces any earlier one, so calling this again discards previously loaded
      // sprites.
      Sprite.sprites = new Sprite[count];

      for(int i = 0; i < count; ++i) {
         // Every sprite record is preceded by two bytes that are skipped before Sprite.load reads
         // the record.
         in.skipBytes(2);
         Sprite.sprites[i] = new Sprite();
         // variant is set to the sprite's position before load runs.
         Sprite.sprites[i].variant = i;
         Sprite.sprites[i].load(in);
      }

      // Relies on Entity.entities and Entity.entityTotal set up by readEntityBlock, which loadData
      // calls first. An entity type outside 0 to count-1 throws ArrayIndexOutOfBoundsException,
      // which loadData catches.
      for(int i = 0; i < Entity.entityTotal; ++i) {
         Entity.entities[i].sprite = Sprite.sprites[Entity.entities[i].type];
      }

   }

   // The blob starts with an entry count and a table of 2-byte offsets;
   // the entry at the given index is parsed into the matching field.
   static final void loadTable(byte[] data, int index) {
      // Entry data starts after the 2-byte count and its offset table. With 6 entries data begins
      // at byte 14; entry 0 starts there, and entry 3 adds the offset stored at byte 2 + 2*2 = 6,
      // so each stored offset counts from the end of the table.
      int pos = 2 + readBigEndianShort(data, 0) * 2;
      if(index != 0) {
         pos += readBigEndianShort(data, 2 + (index - 1) * 2);
      }

      if(index == 0) {
         // Entry 0 layout: a row count, then per row a column count followed by that many 8-byte
         // records.
         byte rows = data[pos++];
         mapData = new byte[rows][][];

         for(int i = 0; i < rows; ++i) {
            byte cols = data[pos++];
            mapData[i] = new byte[cols][];

            for(int j = 0; j < cols; ++j) {
               mapData[i][j] = new byte[8];
               System.arraycopy(data, pos, mapData[i][j], 0, 8);
               pos += 8;
            }
         }
      } else if(index == 2 || index == 5) {
         byte rows = data[pos++];
         // Same row layout as entry 0, but each value is a 2-byte short, so a row of 4 columns
         // uses 1 + 8 bytes.
         short[][] table = new short[rows][];

         for(int i = 0; i < rows; ++i) {
            byte cols = data[pos++];
            table[i] = new short[cols];

            for(int j = 0; j < cols; ++j) {
               table[i][j] = readBigEndianShort(data, pos);
               pos += 2;
            }
         }

         // Entries 2 and 5 share one parser and differ only in the field that receives the result.
         if(index == 2) {
            primaryTable = table;
         } else {
            secondaryTable = table;
         }
      } else if(index == 1 || index == 4) {
         // Entries 1 and 4 use the same row layout with single-byte values: a column count, then
         // that many bytes.
         byte rows = data[pos++];
         byte[][] table = new byte[rows][];

         for(int i = 0; i < rows; ++i) {
            byte cols = data[pos++];
            table[i] = new byte[cols];
            System.arraycopy(data, pos, table[i], 0, cols);
            pos += cols;
         }
      } else if(index == 3) {
         // Entry 3 is a single flat list: a count, then count shorts, so a count of 2 takes 4 more
         // bytes. Any other index parses nothing.
         byte count = data[pos++];
         shortValues = new short[count];

         for(int i = 0; i < count; ++i) {
            shortValues[i] = readBigEndianShort(data, pos);
            pos += 2;
         }
      }

   }

   static final int readUnsignedShort(DataInputStream in) throws Exception {
      int value = 0;
      // Masking with 255 stops sign extension, so the result is always 0 to 65535; bytes 0x01 0x02
      // give 258.
      value = in.readByte() & 255;
      value = (value << 8) | in.readByte() & 255;
      return value;
   }

   static final short readShort(DataInputStream in) throws Exception {
      // The high byte is left signed, so bytes 0xFF 0x38 give -256 | 0x38 = -200.
      int value = in.readByte() << 8;
      value |= in.readByte() & 255;
      return (short)value;
   }

   static final int readInt(DataInputStream in) throws Exception {
      // Bytes are combined most significant first; 0x00 0x00 0x01 0x00 give 256.
      int value = (in.readByte() & 255) << 24;
      value |= (in.readByte() & 255) << 16;
      value |= (in.readByte() & 255) << 8;
      value |= in.readByte() & 255;
      return value;
   }

   static final int readFully(DataInputStream in, byte[] dest, int offset, int length) throws Exception {
      // Returns -1 for a null destination or a range past its end, before anything is read. A read
      // failure partway also returns -1, but bytes already stored stay in dest; on success the
      // result equals length.
      if(dest == null) {
         return -1;
      } else if(offset + length > dest.length) {
         return -1;
      } else {
         int bytes;
         for(bytes = 0; bytes < length; ++bytes) {
            try {
               dest[offset + bytes] = in.readByte();
            } catch (Exception var5) {
               return -1;
            }
         }

         return bytes;
      }
   }

}
