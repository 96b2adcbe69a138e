package torletro;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class that reads a USB Disk that was formatted with a Mac OS.
 */

public class MacRawDiskReader {
    // our file
    private File file;

    // the file inputstream
    private FileInputStream fileInput;

    // the buffered version of a file inputstream
    private BufferedInputStream buffStream;

    // Attribute constants
    static final byte ATTR_READ_ONLY                        = 0x01;
    static final byte ATTR_HIDDEN                           = 0x02;
    static final byte ATTR_SYSTEM                           = 0x04;
    static final byte ATTR_VOLUME_ID                        = 0x08;
    static final byte ATTR_DIRECTORY                        = 0x10;
    static final byte ATTR_ARCHIVE                          = 0x20;
    static final byte ATTR_LONG_NAME = (ATTR_READ_ONLY | ATTR_HIDDEN | ATTR_SYSTEM | ATTR_VOLUME_ID);
    static final byte ATTR_LONG_NAME_MASK = (ATTR_READ_ONLY | ATTR_HIDDEN | ATTR_SYSTEM | ATTR_VOLUME_ID | ATTR_DIRECTORY | ATTR_ARCHIVE);

    // some variables recurrently needed
    private int bpb_Bytes_Per_Sec;
    private int bpb_Sec_Per_Clus;
    private int bpb_Rsvd_Sec_Cnt;
    private int bpb_Num_Fats;
    private int bpb_Root_Ent_Cnt;
    private int bpb_Fat_Sz16;
    private int root_Dir_Sectors;
    private int first_Data_Sector;
    private long volume_Size;

    /**
     * Creates a reader that reads USB Mac raw files.
     * @param devFileAbsolutePath the File that contains the USB Device.
     */
    public MacRawDiskReader(String devFileAbsolutePath) throws IOException {
        // Construction order matters: the stream must exist before readBPB(), and the derived
        // sector counts need the BPB values it fills in.
        file = new File(devFileAbsolutePath);
        initBuffer();
        try {
            readBPB();
        } catch (IOException e) {
            closeBuffStream();
            throw e;
        }
        // Root directory size in whole sectors, rounded up at 32 bytes per entry. Example: 224
        // entries * 32 = 7168 bytes, (7168 + 511) / 512 = 14 sectors.
        root_Dir_Sectors = ((bpb_Root_Ent_Cnt * 32) +  (bpb_Bytes_Per_Sec - 1)) / bpb_Bytes_Per_Sec;
        // The first sector of the data area. Example: 1 reserved + 2 FATs * 9 + 14 = sector 33.
        first_Data_Sector = bpb_Rsvd_Sec_Cnt + (bpb_Num_Fats * bpb_Fat_Sz16) + root_Dir_Sectors;
    }

    /**
     * Creates the buffered Inputstreams.
     */
    private void initBuffer() throws IOException {
        // Reopening closes the previous stream first, so a reader handle is not left behind.
        if (buffStream != null) {
            closeBuffStream();
        }

        fileInput = new FileInputStream(file);
        // Every later seek is reset() to offset 0 followed by skip(). reset() moves the file itself
        // back to offset 0 and drops the buffer, so a seek works however far the last read went.
        buffStream = new BufferedInputStream(fileInput) {
            @Override
            public synchronized void reset() throws IOException {
                ((FileInputStream) in).getChannel().position(0);
                pos = count = 0;
            }
        };
    }

    /**
     * Closes the stream to the file and does not leave any open handles of the file a to the system
     */
    public void closeBuffStream() throws IOException {
        // Closing the buffered stream also closes the FileInputStream under it. initBuffer() must
        // have run before this is called.
        buffStream.close();
    }

    public byte[] getUSBMacFile(String theFileName) throws IOException {
	initBuffer();

	if (theFileName.endsWith(".")) {	// bad file name
	   throw new IOException("Illegal file name.\n'" + theFileName + "' can't end with a dot.");
	}

	String convertedUserFileName = convertToDirEntryName(theFileName);

	byte[] dirEntry = getDirEntryForFile(buffStream, convertedUserFileName);
			   
	if (null == dirEntry)
	   throw new FileNotFoundException("File not found: '" + theFileName + "'");
			
	// Directory entry bytes 26-27 hold the start cluster and bytes 28-31 the file size, both
	// little-endian. Example: bytes 26 = 0x05, 27 = 0x00 give cluster 5.
	int clusterNumber = dirEntry[27] & 0xFF;
	clusterNumber   = (clusterNumber << 8) | (dirEntry[26] & 0xFF);
	int fileSize = dirEntry[31] & 0xFF;
	fileSize     = (fileSize << 8) | (dirEntry[30] & 0xFF);
	fileSize     = (fileSize << 8) | (dirEntry[29] & 0xFF);
	fileSize     = (fileSize << 8) | (dirEntry[28] & 0xFF);

	// A size with the top bit set is a negative int here, and checkFileSize rejects it.
	checkFileSize(fileSize);

	byte[] dataCluster = new byte[fileSize];
	int bytesLeft = fileSize;

	// This method reads fileSize bytes in one run from the first cluster and does not follow the
	// FAT chain.
	int sector = firstSectorOfCluster(clusterNumber);
	buffStream.reset();
	long bytesToSkip  = (sector * bpb_Bytes_Per_Sec);
	// skip() may move less than asked, so keep skipping until the whole offset is used up.
	while (bytesToSkip > 0)
	   bytesToSkip -= buffStream.skip(bytesToSkip);
					
	int bytesRead = 0;

	// read() may return fewer bytes than asked, so keep reading at the running total until
	// bytesLeft reaches 0. The end of the file before that is an error.
	while (bytesLeft > 0) {
           int newBytesRead = buffStream.read(dataCluster, bytesRead, bytesLeft);

	   if (newBytesRead < 0)
	      throw new IOException("Error reading a file.\n" +
	                            "Trying to read " + fileSize + ",\n" +
	                            "but only read " + bytesRead);
	   bytesRead += newBytesRead;
	   bytesLeft -= newBytesRead;
	}

	return dataCluster;		
    }  

    public byte[] getMacFile(String theFileName) throws IOException {
	initBuffer();

	if (theFileName.endsWith(".")) {	// bad file name
	   throw new IOException("Illegal file name.\n'" + theFileName + "' can't end with a dot.");
	}

	String convertedUserFileName = convertToDirEntryName(theFileName);

	byte[] dirEntry = getDirEntryForFile(buffStream, convertedUserFileName);
			   
	if (null == dirEntry)
	   throw new FileNotFoundException("File not found: '" + theFileName + "'");
			
	int clusterNumber = dirEntry[27] & 0xFF;
	clusterNumber   = (clusterNumber << 8) | (dirEntry[26] & 0xFF);
	int fileSize = dirEntry[31] & 0xFF;
	fileSize     = (fileSize << 8) | (dirEntry[30] & 0xFF);
	fileSize     = (fileSize << 8) | (dirEntry[29] & 0xFF);
	fileSize     = (fileSize << 8) | (dirEntry[28] & 0xFF);

	checkFileSize(fileSize);

	byte[] dataCluster = new byte[fileSize];
	int bytesLeft = fileSize;
	// how many extents, one sector each
	int numExtents = (fileSize + bpb_Bytes_Per_Sec - 1) / bpb_Bytes_Per_Sec;
	int currentExtent = 1;
					
	while (currentExtent <= numExtents) {
	   // read the next sector of the cluster into a bytearray
	   int sector = firstSectorOfCluster(clusterNumber) + (currentExtent - 1) % bpb_Sec_Per_Clus;
	   buffStream.reset();
	   long bytesToSkip  = (sector * bpb_Bytes_Per_Sec);
	   while (bytesToSkip > 0)
	      bytesToSkip -= buffStream.skip(bytesToSkip);
						
	   // The last, partial extent: only bytesLeft bytes are read, and there is no FAT lookup after
	   // it.
	   if (bytesLeft <= bpb_Bytes_Per_Sec) {
               int bytesRead = buffStream.read(dataCluster, (currentExtent - 1) * bpb_Bytes_Per_Sec, bytesLeft);
				
               if (bytesLeft != bytesRead) {
                  int newBytesRead = buffStream.read(dataCluster, (currentExtent - 1) * bpb_Bytes_Per_Sec + bytesRead, bytesLeft - bytesRead);

		  if (bytesLeft != (bytesRead + newBytesRead))
  		     throw new IOException("Error reading a Cluster.\n" +
	             	                   "Trying to read " + bytesLeft + ",\n" +
		                           "but only read " + (bytesRead + newBytesRead));
	       }					
	   }	
	   else {
	   		//	the standard case (normal cluster size)
               int bytesRead = buffStream.read(dataCluster, (currentExtent - 1) * bpb_Bytes_Per_Sec, bpb_Bytes_Per_Sec);
				
               if (bpb_Bytes_Per_Sec != bytesRead) {
                  int newBytesRead = buffStream.read(dataCluster, (currentExtent - 1) * bpb_Bytes_Per_Sec + bytesRead, bpb_Bytes_Per_Sec - bytesRead);

		  if (bpb_Bytes_Per_Sec != (bytesRead + newBytesRead))
  		     throw new IOException("Error reading a Cluster.\n" +
	             	                   "Trying to read " + bytesLeft + ",\n" +
		                           "but only read " + (bytesRead + newBytesRead));
	       }					

	       bytesLeft -= bpb_Bytes_Per_Sec; // next round
	       // After the last sector of a cluster the FAT gives the next one. getClusterFromFAT moves
	       // the stream, which is why each pass starts again with reset() and skip().
	       if (currentExtent % bpb_Sec_Per_Clus == 0)
	          clusterNumber = getClusterFromFAT(clusterNumber, buffStream);
           }
			
	   currentExtent++;
	}
	return dataCluster;		
    }  

    /**
     Gets the raw byte[] for the directory entry for the file or directory.
    */
    private byte[] getDirEntryForFile(BufferedInputStream buffStream, String fileNameToFind) throws IOException {
       buffStream.reset();

       // The root directory starts right after the reserved sectors and all FAT copies. Example:
       // (1 + 2 * 9) * 512 = 9728 bytes.
       long bytesToSkip  = ((bpb_Rsvd_Sec_Cnt + (bpb_Num_Fats * bpb_Fat_Sz16)) * bpb_Bytes_Per_Sec);

       long totalBytesSkipped = 0;

       while (totalBytesSkipped != bytesToSkip)
           totalBytesSkipped += buffStream.skip((((bpb_Rsvd_Sec_Cnt + (bpb_Num_Fats * bpb_Fat_Sz16)) * bpb_Bytes_Per_Sec) - totalBytesSkipped));

       int dirEntryCounter = 0;

       // Only bpb_Root_Ent_Cnt entries of 32 bytes each are scanned; if none matches, the result
       // is null.
       while (dirEntryCounter < bpb_Root_Ent_Cnt) {
           byte[] dirEntry = new byte[32];

           // read the next Directory entry
           int bytesRead = 0;

           try {
               bytesRead = buffStream.read(dirEntry, 0, 32);
           }
           catch (IOException ioe) {
               // After a failed read, bytesRead stays 0 and the retry below asks for all 32 bytes
               // again.
               System.out.println(ioe);
           }

           if (32 != bytesRead) {
               int newBytesRead = buffStream.read(dirEntry, bytesRead, 32 - bytesRead);

               if (32 != (bytesRead + newBytesRead))
                   throw new IOException("Error reading 32 byte directory entry.\n" +
                          "Wanted to read 32 bytes.\n" +
                          "Only read " + (bytesRead + newBytesRead) + ".");
           }

           // check the file name
           if ((byte) 0xff == dirEntry[0])
               return null;   // end of directory reached ?!
           else {
               // A first byte of 0xE5 marks a deleted entry, which is never matched.
               if ((byte) 0xe5 != dirEntry[0]) {
                   String DIR_Name = new String("");

                   // The stored name is 11 raw characters, 8 for the name and 3 for the extension,
                   // space padded, with no dot.
                   for (int i = 0; i < 11; i++)
                       DIR_Name += (char) dirEntry[i];

                   if (DIR_Name.equals(fileNameToFind))
                       return dirEntry;	// we found the requested entry
               }
           }
           dirEntryCounter++;
       }
       return null;
    }

    /**
     converts a user defined file name to the file name notation used
     by the FAT. (8 chars file name, 3 chars file ending, no special signs,
     spaces any where, etc).
    */
    private String convertToDirEntryName(String userName) {
       // Names longer than 12 characters, or starting with a dot, are returned unchanged and not
       // upper-cased.
       if (userName.length() > 12)
           return userName;
					
       if ('.' == userName.charAt(0))
           return userName;
					
       int charCounter = 0;
       String newString = "";
       int maxRead = 8;
			
       if (userName.length() < 8)
	   maxRead = userName.length();

       // Example: "readme.txt" gives "readme", padded to "readme  ", plus "txt", then "README
       // TXT". Without a dot, "data" becomes "DATA" plus 7 spaces.
       while ((charCounter < maxRead) && ('.' != userName.charAt(charCounter))) {
           newString += userName.charAt(charCounter);
           charCounter++;
       }
				
       for (int i = charCounter; i < 8; i++)
	   newString += " ";
	
       // The result is 11 characters only when the extension has at most 3 characters. A longer
       // one gives a longer string, which can never equal an entry name.
       if (userName.length() > charCounter)
           newString += (userName.substring(charCounter + 1, userName.length()));
	
       while (newString.length() < 11)
           newString += " ";
			
       return newString.toUpperCase();
    }

    /**
     returns the FAT entry, that is located somewhere in the FAT,
     the clusterentry is a pointer to the next cluster number
     <p>
     @param cluster the cluster number
     @param buff the BufferedInputStream representing the FileSystem file
     @return next cluster to look up or 0x0FFF if cluster was last in chain (cluster is EOF)
     @exception IOException if there was a file error
    */
    private int getClusterFromFAT(int cluster, BufferedInputStream buff) throws IOException {
       int returnAddress = 0;

       // 12-bit FAT entries take 1.5 bytes each. Example: cluster 5 sits at byte offset 7, and
       // cluster 4 at byte offset 6.
       int theFATOffset = cluster + (cluster / 2);
       int thisFATSecNum = bpb_Rsvd_Sec_Cnt + (theFATOffset / bpb_Bytes_Per_Sec);
       int thisFATEntOffset = theFATOffset % bpb_Bytes_Per_Sec;
       // Only the first FAT copy, directly after the reserved sectors, is read. Example: 1
       // reserved sector of 512 bytes and cluster 5 give offset 519.
       int absoluteOffset = thisFATSecNum * bpb_Bytes_Per_Sec + thisFATEntOffset;
       buff.reset();
       buff.skip(absoluteOffset); 
       returnAddress = readTwoBytes(buff);

       // An even cluster keeps the low 12 bits of the two bytes, and an odd cluster the high 12
       // bits.
       if (0 == (cluster % 2))
           returnAddress &= 0x0FFF;						
       else
           returnAddress >>= 4;
					
       return returnAddress;
   }

   private void readBPB() throws IOException {
      // Fields are read strictly in boot sector order starting at byte 0. Adding or removing a
      // read shifts every field after it.
      buffStream.reset();

      // first three bytes are not interesting
      int bytesRead = buffStream.read();
      bytesRead = buffStream.read();
      bytesRead = buffStream.read();

      String OEMName = new String("");

      for (int i = 0; i < 8; i++)
	   OEMName += (char) buffStream.read();

      // Byte 11 of the boot sector.
      bpb_Bytes_Per_Sec      = readTwoBytes(buffStream);
      bpb_Sec_Per_Clus       = buffStream.read();
      bpb_Rsvd_Sec_Cnt       = readTwoBytes(buffStream);
      bpb_Num_Fats           = buffStream.read();				
      bpb_Root_Ent_Cnt       = readTwoBytes(buffStream);
      int bpb_Tot_Sec16      = readTwoBytes(buffStream);   // total sectors (16 bit)
      buffStream.read();          // media
      bpb_Fat_Sz16           = readTwoBytes(buffStream);
					
      readTwoBytes(buffStream);   // sectors per track
      readTwoBytes(buffStream);   // number of heads
      readFourBytes(buffStream);  // hidden sectors
      int bpb_Tot_Sec32      = readFourBytes(buffStream);  // total sectors (32 bit)
      // A 16-bit count of 0 means the 32-bit count applies, and that count is masked so it is read
      // as unsigned.
      long totalSectors = (bpb_Tot_Sec16 != 0) ? bpb_Tot_Sec16 : (bpb_Tot_Sec32 & 0xFFFFFFFFL);
      // Example: 2880 sectors * 512 = 1474560 bytes.
      volume_Size = totalSectors * bpb_Bytes_Per_Sec;
					
      buffStream.read();          // drive number
      buffStream.read();          // reserved
      int bs_Boot_Sig        = buffStream.read();
					
      int bs_VolID = 0;
      String bs_Vol_Lab = new String("");
      String bs_Fil_Sys_Type = new String("");

      // The volume ID, label and file system type follow only when the boot signature is 0x29.
      if (0x29 == bs_Boot_Sig) {
	 bs_VolID = readFourBytes(buffStream);
							
	 for (int i = 0; i < 11; i++)
	    bs_Vol_Lab += (char) buffStream.read();
			
	 for (int i = 0; i < 8; i++)
	    bs_Fil_Sys_Type += (char) buffStream.read();
      }
   }

   private void checkFileSize(int fileSize) throws IOException {
	long limit = volume_Size;
	long length = file.length();

	// The limit is the smaller positive value of volume_Size and file length. A zero length leaves
	// volume_Size as the cap, and if both are 0 only negative sizes are rejected.
	if (length > 0 && (limit <= 0 || length < limit))
	   limit = length;

	if (fileSize < 0 || (limit > 0 && fileSize > limit))
	   throw new IOException("Invalid file size in directory entry: " + (fileSize & 0xFFFFFFFFL));
   }

   private int firstSectorOfCluster(int cluster) {
	// Data clusters are numbered from 2. Example: cluster 5, 1 sector per cluster, data starting
	// at sector 33, gives sector 36.
	return ((cluster - 2) * bpb_Sec_Per_Clus) + first_Data_Sector;
   }

   private int readTwoBytes(BufferedInputStream buff) throws IOException {
        byte[] b = new byte[2];
        int i = 0;
				
	int bytesRead = buff.read(b, 0, 2);

	   if (2 != bytesRead) {
	      int newBytesRead = buff.read(b, bytesRead, 2 - bytesRead);

		  if (2 != (bytesRead + newBytesRead))
  		     throw  new IOException("Tried to read 2 bytes, but only read " + (bytesRead + newBytesRead));
	   }					

        // Little-endian: bytes {0x34, 0x12} give 0x1234.
        i |= b[1] & 0xFF;
        i <<= 8;
        i |= b[0] & 0xFF;

        return i;
    }

    private int readFourBytes(BufferedInputStream buff) throws IOException {
        byte[] b = new byte[4];
        int i = 0;
				
	int bytesRead = buff.read(b, 0, 4);

	   if (4 != bytesRead) {
	      int newBytesRead = buff.read(b, bytesRead, 4 - bytesRead);

		  if (4 != (bytesRead + newBytesRead))
  		     throw new IOException("Tried to read 4 bytes, but only read " + (bytesRead + newBytesRead));
	   }	
			
	// Little-endian. A set top bit makes the int negative, so callers that need an unsigned value
	// mask it with 0xFFFFFFFFL.
	i |= b[3] & 0xFF;
        i <<= 8;
        i |= b[2] & 0xFF;
        i <<= 8;
        i |= b[1] & 0xFF;
        i <<= 8;
        i |= b[0] & 0xFF;
				
        return i;
    }
}
