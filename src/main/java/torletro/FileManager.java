/*
 * Finds the device's mounted volume on Mac, Linux or Windows, then reads and writes the fixed-name
 * files on it through which the program exchanges status, events, configuration and firmware with
 * the device. The constructor runs three steps in a required order: it polls until a volume is
 * found and sets the status and event file paths, reads and parses the status file, and only then
 * picks where configuration files go, based on the device kind that status reports. On Mac, reads
 * go through MacRawDiskReader on a raw device path built from a shell script's output, while
 * writes target a folder under /Volumes; on other systems both use the found folder. Every status
 * read also updates the UI through the worker and can trigger card-reader handling, and the wait
 * loops poll that status until a key is gone.
 */
package torletro;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.filechooser.FileSystemView;

public class FileManager {

    /**
     * Set by getLinkFolder on each polling pass from os.name; it selects raw-disk reads, and the
     * /Volumes write paths used by the configuration and firmware writers.
     */
    public boolean isMac;
    /**
     * Created by findOnMac from the raw device path; readBinaryFileFromDisk uses it for every read
     * on Mac, and the firmware writers call closeBuffStream on it before writing.
     */
    private MacRawDiskReader MRDR;
    /**
     * Taken from the first status read in the constructor; it makes writeBinaryFileToDisk flush,
     * and together with a linkID starting with "Z" it makes the charging wait check for the volume
     * instead of reading status.
     */
    private boolean isUSBKey;

    /**
     * view and roots are filled only by doesUSBKeyVolumeExist on Windows and are rebuilt on each
     * call.
     */
    private FileSystemView view;
    private ArrayList<File> roots;
    /**
     * Null until the constructor copies it from the first status read, so that first read skips
     * the link check in readStatus; every later read must report the same ID.
     */
    private String linkID;
    /**
     * The status and event files always live in the found volume folder; only the configuration
     * file's location depends on the platform.
     */
    private File torleTroKVT;
    private File torleTroKST;
    private File torleTroKCG;

    /**
     * Used only by deleteFirmwareConfig; the firmware writers build their own target paths.
     */
    private File firmwareKCG;

    /**
     * findEncoder.sh in the user's home folder; makeShellScriptAvailable rewrites it before each
     * run, so deleting it in findOnMac does not break later calls.
     */
    private File scriptFile;
    private String userHomePath;
    private File linkFolder;
    /**
     * Supplies the abort flag, the UI handler, the encoder frame, the web service and the card
     * fields that this class reads and updates.
     */
    private WorkerThread worker;
    
    
    /**
     * Set only on Mac by processFilePathsKCG; it stays null when no device flag matched or neither
     * USB key volume exists, and the firmware writers use it directly as a parent folder.
     */
    private String macMountPt;


    /**
     * Copies in chunks of up to buf.length bytes until read reports end of stream with -1; a read
     * that returns 0 just loops again. Neither stream is flushed or closed here.
     */
    public static void redirectStream(InputStream in, OutputStream out, byte[] buf) throws IOException {
    	while (true) {
    		int nRead = in.read(buf);
    		if (nRead > 0) {
    			out.write(buf, 0, nRead);
    		} else if (nRead == -1) {
    			break;
    		}
    	}
    }
    
    /**
     * The order matters: readStatus reads torleTroKST, so the volume must be found first; linkID
     * is still null during that read, so the link check is skipped; and processFilePathsKCG needs
     * both the device kind and the isMac value set by getLinkFolder.
     */
    public FileManager(WorkerThread wt) throws EncoderException{
        worker = wt;
        processFilePathsKVT();
        KeyStatus KS = readStatus();
        isUSBKey = KS.isUSBKey;
        linkID = KS.getLinkID();
        processFilePathsKCG(KS);
    }

    /**
     * Polls once a second until getLinkFolder finds a volume or the worker's abort flag is set. If
     * the abort comes first, linkFolder can still be null, and new File(null, name) then resolves
     * the names against the working directory.
     */
    private void processFilePathsKVT() throws EncoderException {
        boolean waiting = true;
        while(waiting && !worker.flag.abort) {
            linkFolder = getLinkFolder();
            if(linkFolder == null) {
                try {
                    // An interrupt is swallowed here, so only the abort flag ends the wait early.
                    Thread.sleep(1000);
                } catch(InterruptedException ex) { }
            } else {
                waiting = false;
            }
        }
        torleTroKVT = new File(linkFolder, "CYBERKEY.KVT");
        torleTroKST = new File(linkFolder, "CYBERKEY.KST");
    }

    /**
     * On Mac the device flags are checked in a fixed order and the first true one wins; for
     * example, a status with both isVault and isCardReader set gets the KEY VAULT1 volume. A USB
     * key tries two volume names in turn. On other systems the configuration and firmware files
     * sit beside the status file.
     */
    private void processFilePathsKCG(KeyStatus KS) {
    	if (isMac) {
    		if (KS.isUSBStation) {
    			macMountPt = "//Volumes/USB STATION";
    		} else if (KS.isWEBStation) {
    			macMountPt = "//Volumes/WEB STATION";
    		} else if (KS.isEncoder) {
    			macMountPt = "//Volumes/IR ENCODER";
    		} else if (KS.isVault) {
    			macMountPt = "//Volumes/KEY VAULT1";
    		} else if (KS.isCardReader) {
    			macMountPt = "//Volumes/RFID READER";
    		} else if (KS.isUSBKey) {
    			File volume = new File("//Volumes/USBKey");
    			if (volume.exists()) {
    				macMountPt = "//Volumes/USBKey";
    			} else {
    				volume = new File("//Volumes/CyberKey");
    				if (volume.exists()) {
        				macMountPt = "//Volumes/CyberKey";
    				}
    			}
    		}
    		// The assert is only checked when the JVM runs with assertions enabled; otherwise a
    		// null macMountPt makes new File(null, name) resolve against the working directory.
    		assert macMountPt != null;
    		torleTroKCG = new File(macMountPt, "CYBERKEY.KCG");
    		firmwareKCG = new File(macMountPt, "Firmware.KCG");
    	} else {
    		torleTroKCG = new File(linkFolder, "CYBERKEY.KCG");
    		firmwareKCG = new File(linkFolder, "Firmware.KCG");
    	}
    }
    
    
    /**
     * On Mac, presence means the finder script still prints a device line. Because
     * getMacMountPoint throws IOException when the script prints nothing, a missing device can
     * surface as an exception instead of false. Elsewhere, both the status file and the event file
     * must exist.
     */
    public boolean isDevicePresent() throws IOException, InterruptedException {
        if(isMac) {
            if(getMacMountPoint() == null) {
                return false;
            }
            return true;
        } else {
            return (torleTroKST.exists() && torleTroKVT.exists());
        }
    }

    
    /**
     * Mac and Linux probe fixed mount folders in order. Windows instead checks whether linkFolder
     * is still one of the non-floppy drive roots, which matches because findOnWindows returns a
     * root. On any other system the result is false.
     */
    private boolean doesUSBKeyVolumeExist(){
        String OS = System.getProperty("os.name");
        boolean doesExist = false;
        if (OS.indexOf("Mac") != -1) {
            File volume = new File("//Volumes/USBKey");
            if(volume.exists()) {
                doesExist = true;
            }else{
                volume = new File("//Volumes/CyberKey");
                if(volume.exists()) {
                    doesExist = true;
                } else {
                    doesExist = false;
                }
            }
        } else if (OS.indexOf("Linux") != -1) {
            File volume = new File("//media/USBKey");
            if(volume.exists()) {
                doesExist = true;
            } else {
                volume = new File("//mnt/USBKey");
                if(volume.exists()) {
                    doesExist = true;
                } else {
                    volume = new File("//media/CyberKey");
                    if(volume.exists()) {
                        doesExist = true;
                    } else {
                        volume = new File("//mnt/CyberKey");
                        if(volume.exists()) {
                            doesExist = true;
                        } else {
                            doesExist = false;
                        }
                    }
                }
            }
        } else if (OS.indexOf("Windows") != -1) {
            // The root list is rebuilt on every call so that a drive removed since the last check
            // drops out of it.
            roots = new ArrayList<File>();
            view = FileSystemView.getFileSystemView();
            File[] tempRoots = File.listRoots();
            for (File file : tempRoots) {
                if (!view.isFloppyDrive(file)) {
                    roots.add(file);
                }
            }
            for(File root : roots) {
                if(root.equals(linkFolder)) {
                    doesExist = true;
                    break;
                }
            }

        }
        return doesExist;
    }
    
    
    /**
     * isMac is reset on every pass and set only on Mac. An os.name containing none of the three
     * names yields null, so the constructor keeps polling until the abort flag is set.
     */
    private File getLinkFolder() {
        isMac = false;
        String OS = System.getProperty("os.name");
        File volume = null;
        if (OS.indexOf("Mac") != -1) {
            isMac = true;
            volume = findOnMac();
        } else if (OS.indexOf("Linux") != -1) {
            volume = findOnLinux();
        } else if (OS.indexOf("Windows") != -1) {
            volume = findOnWindows();
        }
        return volume;
    }
    
    
    // this searches for a removable drive using the OS windows system view
    // to get type descriptions. It does not search floppy drives or certain
    // known used drive names - to search for an unknown removable or local
    // disk that still has the .KVT and .KST files. First searches the known
    // names and if not found, search the other disk names.
    private static File findOnWindows() {
        FileSystemView view = FileSystemView.getFileSystemView();

        File[] volumes = File.listRoots();
        ArrayList<File> volumesToCheck = new ArrayList<File>(volumes.length);
        for (File volume : volumes) {
            if (!view.isFloppyDrive(volume)) {
                // Display names are matched case-insensitively. A volume with a known device name
                // is returned only if it also holds both files; if it doesn't, it is never added
                // to volumesToCheck and is not examined again.
                if (    view.getSystemDisplayName(volume).toUpperCase().indexOf("IR ENCODER")       == -1 &&
                        view.getSystemDisplayName(volume).toUpperCase().indexOf("USB STATION")      == -1 &&
                        view.getSystemDisplayName(volume).toUpperCase().indexOf("WEB STATION")      == -1 &&
                        view.getSystemDisplayName(volume).toUpperCase().indexOf("KEY VAULT1")       == -1 &&
                        view.getSystemDisplayName(volume).toUpperCase().indexOf("RFID READER")      == -1 &&
                        view.getSystemDisplayName(volume).toUpperCase().indexOf("USBKEY")           == -1 &&
                        view.getSystemDisplayName(volume).toUpperCase().indexOf("CYBERKEY")         == -1                           )
                {
                    // could be some other drive:  check it later
                    volumesToCheck.add(volume);
                } else {
                    // only known encoder related drives make it here
                    if (isLinkVolume(volume)) {
                        return volume;
                    }
                }
            }
        }
        Iterator<File> itr = volumesToCheck.iterator();

        // next check removable drives that have not been checked yet
        while (itr.hasNext()) {
            File volume = itr.next();
            String description = null;
            try {
                // Some roots make the type lookup throw NullPointerException; such a volume keeps
                // a null description and waits for the last pass.
                description = view.getSystemTypeDescription(volume);
            } catch (NullPointerException ne) {
                // ignore.
            }
            if (description != null && description.indexOf("Removable") != -1) {
                // this is probably the target
                if (isLinkVolume(volume)) {
                    return volume;
                }
                // A removable drive without both files is dropped here, so the last pass looks
                // only at non-removable drives or drives of unknown type.
                itr.remove();
            }
        }
        // last chance.  check anything that's left.
        itr = volumesToCheck.iterator();
        while (itr.hasNext()) {
            File volume = itr.next();
            if (isLinkVolume(volume)) {
                return volume;
            }
        }

        return null;
    }

    // true if this volume has a set of CYBERKEY.KST and CYBERKEY.KVT files
    private static boolean isLinkVolume(File volume) {
        return ((new File (volume, "CYBERKEY.KST").exists())
                    && (new File(volume, "CYBERKEY.KVT").exists()));
    }

    
    /**
     * Returns a File for the raw device path, for example /dev/rdisk2s1, which becomes linkFolder,
     * so the status and event files become children of it. That works because reads on Mac pass
     * only the file name to MRDR. Any exception, including a script that prints nothing, returns
     * null, and the constructor then retries a second later.
     */
    private File findOnMac() {
        try {
            userHomePath = System.getProperty("user.home");
            scriptFile = new File(userHomePath, "findEncoder.sh");
            String path = getMacMountPoint();
            if(path == null) {
                return null;
            }
            File directory = new File(path);

            MRDR = new MacRawDiskReader(path);
            
            // Removes any TorleTro.jnlp left on the Desktop or in Downloads before continuing.
            String[] command = { "rm", "-f", userHomePath + "/Desktop/TorleTro.jnlp" };
            Process result = Runtime.getRuntime().exec(command);
            // Each rm is awaited so that both removals finish before the method returns; their
            // exit codes are ignored.
            result.waitFor();
            command = new String[] { "rm", "-f", userHomePath + "/Downloads/TorleTro.jnlp" };
            result = Runtime.getRuntime().exec(command);
            result.waitFor();


            // cleanup: the scriptFile is written again when it is needed
            scriptFile.delete();
            return directory;
        }catch(Exception e) {
            return null;
        }
    }

    
    	// TODO: probably fails if there are more than one usb key inserted
        public String getMacMountPoint() throws IOException, InterruptedException {
            // The script is written afresh and run, and only the first line of its output is used;
            // an empty output throws IOException. For example, "/dev/disk2s1".split("/") gives "",
            // "dev", "disk2s1", so tokens[2] is the device name. A line with fewer than two
            // slashes yields fewer than three tokens and returns null. This relies on scriptFile
            // having been set by findOnMac.
            String returnVal = null;
            makeShellScriptAvailable();
            Process result = Runtime.getRuntime().exec(new String[] { scriptFile.getAbsolutePath() });
            result.waitFor();
            BufferedReader br =
                 new BufferedReader(
                 new InputStreamReader(result.getInputStream()));
            returnVal = br.readLine();
            if (returnVal == null) {
            	br.close();
            	throw new IOException();
            }
            br.close();

            // e.g. "/dev/disk2s1" gives the raw device "/dev/rdisk2s1"
            String[] tokens = returnVal.split("/");
            
            if (tokens.length < 3) {
            	return null;
            }
            return "/dev/r" + tokens[2];
        }

    
    /**
     * Tries a fixed list of folders and returns the first that exists, covering both space and
     * underscore spellings under /media and /mnt plus one user-specific path. Only existence is
     * checked, not whether the status and event files are present.
     */
    private static File findOnLinux() {
        System.out.println();
        File directory = new File("//media/IR ENCODER");
        if(!directory.exists()) {
            directory = new File("//mnt/IR ENCODER");
        }
        if(!directory.exists()) {
            directory = new File("//media/USB STATION");
        }
        if(!directory.exists()) {
            // user-specific mount point
            directory = new File("//media/user/USB STATION");
        }
        if(!directory.exists()) {
            directory = new File("//mnt/USB STATION");
        }
        if(!directory.exists()) {
            directory = new File("//media/WEB STATION");
        }
        if(!directory.exists()) {
            directory = new File("//mnt/WEB STATION");
        }
        if(!directory.exists()) {
            directory = new File("//media/KEY VAULT1");
        }
        if(!directory.exists()) {
            directory = new File("//mnt/KEY VAULT1");
        }
        if(!directory.exists()) {
            directory = new File("//media/RFID READER");
        }
        if(!directory.exists()) {
            directory = new File("//mnt/RFID READER");
        }
        if(!directory.exists()) {
            directory = new File("//media/USBKey");
        }
        if(!directory.exists()) {
            directory = new File("//mnt/USBKey");
        }
        if(!directory.exists()) {
            directory = new File("//media/CyberKey");
        }
        if(!directory.exists()) {
            directory = new File("//mnt/CyberKey");
        }
        if(!directory.exists()) {
            directory = new File("//media/IR_ENCODER");
        }
        if(!directory.exists()) {
            directory = new File("//mnt/IR_ENCODER");
        }
        if(!directory.exists()) {
            directory = new File("//media/USB_STATION");
        }
        if(!directory.exists()) {
            directory = new File("//mnt/USB_STATION");
        }
        if(!directory.exists()) {
            directory = new File("//media/WEB_STATION");
        }
        if(!directory.exists()) {
            directory = new File("//mnt/WEB_STATION");
        }
        if(!directory.exists()) {
            directory = new File("//media/KEY_VAULT1");
        }
        if(!directory.exists()) {
            directory = new File("//mnt/KEY_VAULT1");
        }
        if(!directory.exists()) {
            directory = new File("//media/RFID_READER");
        }
        if(!directory.exists()) {
            directory = new File("//mnt/RFID_READER");
        }
        if(directory.exists()) {
            return directory;
        } else {
            return null;
        }
    }
    
    
    /**
     * Each call rereads and parses the status file; on Mac it comes from the raw reader.
     * FileNotFoundException is caught before the general IOException because it is a subclass: a
     * missing file resets the UI and becomes LINK_NOT_FOUND, while any other read error becomes
     * STATUSFILE_NOT_FOUND.
     */
    public KeyStatus readStatus() throws EncoderException {
        
        try {
            byte[] b = readBinaryFileFromDisk(torleTroKST);
            KeyStatus KS = new KeyStatus(b);  

            // A vault counts as a card reader only while the global card-scanning mode is on; a
            // dedicated card reader always gets the ready message.
            if((KS.isVault  &&  TorleTro.cardScanningMode)   ||  KS.isCardReader) {
                worker.uiHandler.postOperation(AppRenderer.instance.render("status.cardreader.message.ready"));
            } else {
                if(KeySessionHandler.KeyStatusModeOn) {
                    worker.uiHandler.postOperation(
                            AppRenderer.instance.render("status.message.current.status.mode"));
                } else { 
                    if(!worker.startingOver) {
                    }
                }
            }
            
            if(KS.isVault) {
                if(TorleTro.cardScanningMode){
                    worker.uiHandler.postStatus(AppRenderer.instance.render("status.cardreader.presentcard"));
                } else if (TorleTro.needsDedicatedKeyForVault) {
                    worker.uiHandler.postStatus(AppRenderer.instance.render("status.vault.presentDedicatedkey"));
                } else {
                    worker.uiHandler.postStatus(AppRenderer.instance.render("status.vault.generic.message"));
                }
            } else if (KS.isCardReader) {
                worker.uiHandler.postStatus(AppRenderer.instance.render("status.cardreader.presentcard"));
            } 
            
            // Exactly one of the key panel and the card panel is shown, because the two conditions
            // are negations of each other.
            worker.encoder.getFrameRef().setViewKeyInfoVisible(!KS.isCardReader  && !TorleTro.cardScanningMode);
            worker.encoder.getFrameRef().setViewCardInfoVisible(KS.isCardReader || TorleTro.cardScanningMode);
            
            
            // A card is handled only when timeSinceCardLastRead is between 0 and 2 inclusive and
            // an ID is present; a negative value skips handling. Since readStatus is polled, the
            // one-second pause at the end of this block delays the next poll after a card has been
            // handled.
            if(     (TorleTro.cardScanningMode  ||  KS.isCardReader)                  &&
                    (KS.timeSinceCardLastRead >= 0  &&   KS.timeSinceCardLastRead <= 2)     &&      
                    KS.RFCardID != null                                                         ) {
                try {
                    // A failed web call is only logged; the clipboard, paste, UI and sendCardData
                    // steps still run.
                    worker.webService.issueRFIdCard(KS.RFCardIDBytes);
                } catch (Exception e) {
                    System.err.println("WARNING: issueCard.do failed: " + e.toString());
                }

                // The card ID is placed on the clipboard and then pasted into the focused
                // application, followed by Return, using osascript on Mac or a cscript job on
                // Windows. On other systems the ID only reaches the clipboard.
                StringSelection ss = new StringSelection(KS.RFCardID);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
                String OS = System.getProperty("os.name");
                if (OS.indexOf("Mac") != -1) {
                    // AppleScript that pastes the clipboard and presses return
                    String command = "tell application \"System Events\"\r" +
                                     "\tkeystroke \"v\" using {command down}\r" +
                                     "  keystroke return" + "\r" +
                                     "end tell";

                    // create a script array to run using command-line
                    String[] scriptArray = { "osascript", "-e", command };
                    try {
                        Process result = Runtime.getRuntime().exec(scriptArray);
                        result.waitFor();
                    } catch (Exception e) {
                        System.out.println("error " + e);
                    }
                } else if (OS.indexOf("Windows") != -1) {
                    File scriptFile = null;
                    try {
                        // write the paste script to a temporary file and run it

                    	scriptFile = File.createTempFile("paste", ".wsf");

                        // The resource is looked up relative to the TorleTro class, so paste.wsf
                        // must be packaged beside it.
                        InputStream in = TorleTro.class.getResourceAsStream("paste.wsf");
                        if (in == null) {
                        	System.out.println("can't read the script as resource stream");
                        }
                        // Read to the end of the stream, one char per byte.
                        byte[] buffer = new byte[1024];
                        int numRead;
                        FileWriter fw = new FileWriter(scriptFile);
                        while ((numRead = in.read(buffer)) > 0) {
                            for (int k = 0; k < numRead; k++) {
                                fw.write((char) buffer[k]);
                            }
                        }
                        fw.close();
                        in.close();

                        Process result = Runtime.getRuntime().exec(new String[] { "cscript", scriptFile.getAbsolutePath() });
                        result.waitFor();

                    } catch (Exception  ioe) {
                        System.out.println("error " + ioe);
                    } finally {
                        // The temporary script is deleted whether or not it ran successfully.
                        if (scriptFile != null) {
                            scriptFile.delete();
                        }
                    }
                }

                worker.uiHandler.postCardID(KS.RFCardID);

                worker.lastCardInfo = new LastCardInfo(KS);
                
                worker.sendCardData();

                try {
                    Thread.sleep(1000);
                } catch(InterruptedException ioe) {}
            }
            
            
            // This check runs after the UI and card handling above, so a status from a different
            // link has already updated the screen before WRONG_LINK is thrown.
            if((linkID != null) && (!KS.getLinkID().equals(linkID))) {
            	throw new EncoderException(EncoderException.ErrorCode.WRONG_LINK);
            }
            return KS;
        } catch(FileNotFoundException fe) {
            fe.printStackTrace();
            worker.uiHandler.postOperation(AppRenderer.instance.render("status.message.settingup"));
            worker.uiHandler.postStatus("");
            throw new EncoderException(EncoderException.ErrorCode.LINK_NOT_FOUND);
        } catch (IOException ex) {
        	ex.printStackTrace();
            throw new EncoderException(EncoderException.ErrorCode.STATUSFILE_NOT_FOUND);
        }
    }
    
    /**
     * Writes a fixed 46-byte command into the configuration file, waits a second, then deletes the
     * file. If all three write attempts fail, USB_WRITE_ERROR is thrown before the wait and the
     * delete.
     */
    public void abortLinkOperation() throws EncoderException {
        byte[] dummyCommand = { 51, 1, 1, 0, 0, 46, 51, 46, 51, 1,
                                -1, 51, 1, 46, -1, -1, -1, -1, -1, -1,
                                46, 51, 1, -1, 51, 1, 46, -1, 51, 1,
                                1, 0, 0, 46, 51, 46, 51, 1, -1, 51,
                                1, 46, -1, -1, 113, -86 };
        writeBinaryFileToDisk(torleTroKCG, dummyCommand);
        try {
            Thread.sleep(1000);
        } catch(InterruptedException ex) { }
        torleTroKCG.delete();
    }
    
    
    public String getLinkID() {
        return linkID;
    }
    
    
    /**
     * The delete methods remove the file at the path chosen at construction, which on Mac is under
     * /Volumes.
     */
    public void deleteKeyConfig() {
        if(torleTroKCG.exists()) {
            torleTroKCG.delete();
        }
    }
    
    
    public void deleteEventFile() {
        if(torleTroKVT.exists()) {
            torleTroKVT.delete();
        }
    }

    public void deleteFirmwareConfig(){
        if(firmwareKCG.exists()) {
            firmwareKCG.delete();
        }
    }
    
    
    /**
     * Makes up to three reads and sleeps 600 ms after each failure, including the last. The abort
     * check runs before every attempt, and the stack trace is printed only for the third failure
     * before EVENTFILE_NOT_FOUND is thrown.
     */
    public byte[] readEventFile() throws EncoderException {
        int tries = 3;
        while(tries > 0) {
            // stops here if the operation was aborted
            worker.flag.check();
            try { 
                return readBinaryFileFromDisk(torleTroKVT);
            } catch (IOException fe) {
                tries--;
                try {
                    Thread.sleep(600);
                 } catch (InterruptedException i) { }
                 if(tries == 0){
                     fe.printStackTrace();
                 }
            }
        }
        throw new EncoderException(EncoderException.ErrorCode.EVENTFILE_NOT_FOUND);
    }

    /**
     * The caller must pass at least 49 bytes. Byte 48 is signed, so a raw value of 200 reads as
     * -56, falls below 64, and counts as ready, as does 100. Only values from 64 to 95 are looked
     * at further: the not-ready and disconnected codes return false, the reset code returns true,
     * and any other value throws CONFIGFILE_PROBLEM carrying that value.
     */
    public boolean isDownloadFileReady(byte[] bytes) throws EncoderException {
        byte DStatus = bytes[48];
        if (isEncrypted(bytes)) {
            return true;
        }
        if ((DStatus < 64) || (DStatus >= 96)) {
            return true;
        } else if ((DStatus == Status.KFFILENOTREADY) || (DStatus == Status.KFDISCONNECTED)) {
            return false;
        } else if (DStatus==Status.KFENCODERRESET) {
            return true;
        } else {
            throw new EncoderException(EncoderException.ErrorCode.CONFIGFILE_PROBLEM, DStatus);
        }
    }

    /**
     * Needs at least 8 bytes. The data counts as encrypted when byte 0 is zero and at least one of
     * bytes 1 to 7 is not; for example, 00 05 00 ... is true, eight zero bytes are false, and any
     * non-zero first byte is false.
     */
    private boolean isEncrypted(byte[] bytes) {
        if (bytes[0] != 0) {
            return false;
        }
        for (int k = 1; k < 8; k++) {
            if (bytes[k] != 0) {
                return true;
            }
        }
        return false;
    }


/**
 * The temp path is built by plain concatenation, so the file lands inside the temp folder only
 * when java.io.tmpdir ends with a separator. It is then copied with cmd.exe into the link folder
 * and deleted whatever the exit code. Every failure, including an EncoderException from the write
 * itself, ends as CONFIGFILE_PROBLEM.
 */
public void writeConfigFileOn81(String fileName, byte[] b)throws EncoderException{
    
        try{
        String tmpFolder = System.getProperty("java.io.tmpdir");
   
        String folderPlusFile = tmpFolder + fileName;
        File f = new File(folderPlusFile);
        writeBinaryFileToDisk(f, b);
        String clientMountPt = linkFolder.getAbsolutePath();

        
        String[] command = { "cmd.exe", "/c", "copy", folderPlusFile, clientMountPt };
        Process result = Runtime.getRuntime().exec(command); 
        int exitCode = result.waitFor();
        f.delete();
        if (exitCode != 0) {
            throw new EncoderException(EncoderException.ErrorCode.CONFIGFILE_PROBLEM);
        }
        }catch(Exception ioe) {
            throw new EncoderException(EncoderException.ErrorCode.CONFIGFILE_PROBLEM);
        }
                

}
    
    
    public void writeConfigFile(byte[] b) throws EncoderException {     
       // Mac is detected here from os.name rather than from isMac; both come from the same
       // property, so they agree.
       String name = System.getProperty("os.name");
       String version = System.getProperty("os.version");
       if(name.contains("Mac")){
          writeBinaryFileToDisk(torleTroKCG, b);
       }else{
           // On Windows os.version is compared as a number. "6.1" is below 6.2 and is written
           // directly; "6.3" or "10.0" goes through the copy. USEWRITEFILEWORKAROUND forces the copy
           // on any Windows version. Other systems write directly.
           Float fl_version = name.contains("Windows") ? Float.parseFloat(version) : 0f;
           Float windows8 = new Float(6.2);
           if(!name.contains("Windows") || fl_version.compareTo(windows8) < 0 && !WorkerThread.USEWRITEFILEWORKAROUND){
               //before Windows 8, or not Windows
               writeBinaryFileToDisk(torleTroKCG, b);
           }else{
               //Windows 8 and later
               writeConfigFileOn81("CYBERKEY.KCG", b);
           }
       }
    }

    /**
     * On Mac the raw reader's buffered stream is closed before the firmware file is written to the
     * volume. The direct path uses the status file's folder, which is linkFolder, and the same
     * Windows version rule as writeConfigFile decides between a direct write and the copy.
     */
    public void writeFirmware(byte[] newFirmware) throws IOException, EncoderException {
          String name = System.getProperty("os.name");
          String version = System.getProperty("os.version");
          if( this.isMac == true){
              MRDR.closeBuffStream();
              writeBinaryFileToDisk(new File(macMountPt, "Firmware.KCG"), newFirmware);
          }else{
                Float fl_version = name.contains("Windows") ? Float.parseFloat(version) : 0f;
                Float windows8 = new Float(6.2);
            if(!name.contains("Windows") || fl_version.compareTo(windows8) < 0 && !WorkerThread.USEWRITEFILEWORKAROUND){
            // before Windows 8, or not Windows
                writeBinaryFileToDisk(new File(this.torleTroKST.getParentFile(), "Firmware.KCG"), newFirmware);
            }else{
            //Windows 8 and later
                writeConfigFileOn81("Firmware.KCG", newFirmware);
            }
          }
    }

    
    
    /**
     * The passed events are checked first, then up to two fresh reads one second apart, and null
     * is returned if none match. A read error propagates without a retry, and ALREADY_CONFIGURED
     * from the check propagates as well.
     */
    public byte[] getEventFileWithConfirmation(byte[] firstEvents,
            byte[] configBytesFromServer) throws IOException, EncoderException {
        if (isEventFileGood(firstEvents, configBytesFromServer)) {
            return firstEvents;
        }
        byte[] events;
        for (int k = 0; k < 2; k++) {
            events = readBinaryFileFromDisk(torleTroKVT);
            if (isEventFileGood(events, configBytesFromServer)) {
                return events;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }
        }
        return null;
    }

    private boolean isEventFileGood(byte[] eventFile, byte[] configBytesFromServer)
            throws EncoderException {
        boolean isGood = false;
        byte[] config = new byte[4];
        // The configuration ID is the 4 bytes that start 14 from the end; for a 100-byte file
        // these are bytes 86 to 89. A file shorter than 14 bytes fails with an index error.
        int start = eventFile.length - 14;
        for (int k = 0; k < 4; k++) {
            config[k] = eventFile[start + k];
        }
        int configIDFromEvents = Util.BEBytesToInt(config);
        // With no server config, only the fixed IDs below are accepted. A match with
        // TorleTro.lastConfigID throws ALREADY_CONFIGURED, even for an accepted ID, because the
        // throw comes after isGood is set.
        if (configBytesFromServer == null) {
            if (    (configIDFromEvents == 255)         ||
                    (configIDFromEvents == 251)         ||
                    (configIDFromEvents == 249)         ||
                    (configIDFromEvents == 246)         ||
                    (configIDFromEvents == 16777216)        )
            {
                isGood = true;
            }
            if (configIDFromEvents == TorleTro.lastConfigID) {
                throw new EncoderException(EncoderException.ErrorCode.ALREADY_CONFIGURED);
            }
        } else {
            // With server configuration bytes, the ID decoded from them must equal the one from
            // the events; lastConfigID is not consulted on this path.
            int configIDFromServerConfig = Util.BEBytesToInt(configBytesFromServer);
            if (configIDFromEvents == configIDFromServerConfig) {
                isGood = true;
            }
        }
        return isGood;
    }

    /**
     * Each of the two passes reads, waits a second and reads again, so four reads are made over
     * about two seconds and only the last one is returned. A read error propagates at once.
     */
    public byte[] getEventFileFromUSBKeyWithCable() throws IOException {
        byte[] events = null;
        for (int k = 0; k < 2; k++) {
            events = readBinaryFileFromDisk(torleTroKVT);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }
            events = readBinaryFileFromDisk(torleTroKVT);
        }
        return events;
    }


    /**
     * On Mac only the file name reaches the raw reader, so the parent folder in the File is
     * ignored. Elsewhere the file is read byte by byte through a 1 KB buffer and closed in the
     * finally block. A FileNotFoundException from opening passes to the caller unchanged.
     */
    private byte[]  readBinaryFileFromDisk(File file) throws IOException{
        FileInputStream fis = null;
        try {
            if(isMac) {
                return MRDR.getUSBMacFile(file.getName());

            } else {
            	fis = new FileInputStream(file);
            	BufferedInputStream bis = new BufferedInputStream(fis, 1024);
            	ByteArrayOutputStream bbos = new ByteArrayOutputStream(1024);
            	int val = bis.read();
            	while (val != -1) {
            		bbos.write(val);
            		val = bis.read();
            	}
                return bbos.toByteArray();
            }
        }finally {
            if (fis!=null){
                fis.close();
            }
        }
        
    }
    
    
    /**
     * Makes up to three attempts, each reopening and truncating the file, with a 3-second sleep
     * after a failed one, so a total failure takes about 9 seconds before USB_WRITE_ERROR. A
     * failure while closing is only logged and still counts as success; the continue still runs
     * the finally block.
     */
    public void writeBinaryFileToDisk(File fileName, byte[] b) throws EncoderException {
        FileOutputStream fos;

        int tryNum = 0;
        while (tryNum < 3) {
            tryNum++;
            fos = null;
            try {
                fos = new FileOutputStream(fileName);
                fos.write(b);
                if (isUSBKey) {
                    fos.flush();
                }
            } catch (IOException ioe) {
                System.err.println(ioe.toString());
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ex) {
                }
                continue;
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException ioe) {
                    System. out.println("error while closing config file: " + ioe.toString());
                }
            }
            return;
        }
        throw new EncoderException(EncoderException.ErrorCode.USB_WRITE_ERROR);
    }

    /**
     * Copies the resource into scriptFile on every call and marks it executable with chmod 775 so
     * that exec can run it. Errors are printed rather than thrown, so a failure shows up only when
     * getMacMountPoint tries to run the script.
     */
    private void makeShellScriptAvailable() {
        try {
            // copy the shell script out of the resources and make it executable
            InputStream in = TorleTro.class.getResourceAsStream("findEncoder.sh");
            if (in == null) {
                System.out.println("can't read the script as resource stream");
            }
            byte[] b = new byte[1024];
            // Read to the end of the stream, whatever each read returns.
            int numRead;
            FileWriter fw = new FileWriter(scriptFile);
            while ((numRead = in.read(b)) > 0) {
                for (int k = 0; k < numRead; k++) {
                    fw.write((char) b[k]);
                }
            }
            fw.close();
            in.close();

            Process result = Runtime.getRuntime().exec(new String[] { "chmod", "775", scriptFile.getAbsolutePath() });
            result.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same platform rules as writeFirmware, targeting ENCODEFW.BIN.
     */
    public void writeFirmwareUpgrade(byte[] newFirmware) throws EncoderException, IOException {
        String name = System.getProperty("os.name");
        String version = System.getProperty("os.version");
        if( this.isMac == true){
            MRDR.closeBuffStream();
            writeBinaryFileToDisk(new File(macMountPt, "ENCODEFW.BIN"), newFirmware);
        }else{
              Float fl_version = name.contains("Windows") ? Float.parseFloat(version) : 0f;
              Float windows8 = new Float(6.2);
              if(!name.contains("Windows") || fl_version.compareTo(windows8) < 0 && !WorkerThread.USEWRITEFILEWORKAROUND){
              // before Windows 8, or not Windows
                  writeBinaryFileToDisk(new File(this.torleTroKST.getParentFile(), "ENCODEFW.BIN"), newFirmware);
              }else{
              //Windows 8 and later
                  writeConfigFileOn81("ENCODEFW.BIN", newFirmware);
              }
        }
    }
    
    /**
     * Same platform rules as writeFirmware, targeting WebStation.KCG.
     */
    public void writeWEBStationFirmwareUpgrade(byte[] newFirmware) throws EncoderException, IOException{
        String name = System.getProperty("os.name");
        String version = System.getProperty("os.version");
        if( this.isMac == true){
            MRDR.closeBuffStream();
            writeBinaryFileToDisk(new File(macMountPt, "WebStation.KCG"), newFirmware);
        }else{
              Float fl_version = name.contains("Windows") ? Float.parseFloat(version) : 0f;
              Float windows8 = new Float(6.2);
              if(!name.contains("Windows") || fl_version.compareTo(windows8) < 0 && !WorkerThread.USEWRITEFILEWORKAROUND){
              // before Windows 8, or not Windows
                  writeBinaryFileToDisk(new File(this.torleTroKST.getParentFile(), "WebStation.KCG"), newFirmware);
              }else{
              //Windows 8 and later
                  writeConfigFileOn81("WebStation.KCG", newFirmware);
              }
        }
    }


    /**
     * Returns only after four consecutive disconnected readings taken 250 ms apart; any other
     * status resets the count. For example, D, D, X, D, D, D, D returns on the seventh read. An
     * abort throws InterruptedException, and readStatus can throw WRONG_LINK.
     */
    public void waitForAllKeysToLeave(AbortFlag flag) throws EncoderException, InterruptedException{
        int count = 0;
        while (!flag.abort) {
            KeyStatus KS = readStatus();
            if (KS.getDownloadStatus() == Status.KFDISCONNECTED) {
                count++;
            } else {
                count = 0;
            }

            if (count == 4) {
                return;
            }
            Thread.sleep(250);
        }

        throw new InterruptedException("aborted");
    }
    
    
    /**
     * Polls every 500 ms. A USB key whose link ID starts with "Z" ends the wait when its volume
     * disappears; other devices end it after three disconnected readings. The count is not reset
     * on a connected reading, only in the battery block, so those three readings need not be
     * consecutive within a two-minute window. Both exits clear the UI, and the second also frees
     * the LEDs.
     */
    public void waitForChargingKeyToLeave(WorkerThread wt) throws Exception {
        KeyStatus KS = readStatus();
        int count = 0;
        int lastVoltageCheckValue = 0; // last reported millivolt reading
        long checkBatteryStartTime = System.currentTimeMillis();
        boolean firstTime = true;

        while (!wt.flag.abort) {
            /*
             * The USB Key doesn't leave the slot. Just make sure that the USBKey drive still
             * exists.
             */
            if (isUSBKey  &&  linkID.startsWith("Z")) {
                // the USB key volume is gone: reset the display and return
                if (!doesUSBKeyVolumeExist()) {
                    wt.uiHandler.setBarColor(-1);    // LINEAR_BACKGROUND
                    wt.uiHandler.updateProgressBar(0);
                    wt.uiHandler.postStatus("");
                    wt.uiHandler.postKeyname("");
                    wt.uiHandler.postVoltage("");
                    wt.uiHandler.postOperation(AppRenderer.instance.render("status.message.settingup"));
                    return;
                }
            } else {
                KS = readStatus();
                if (KS.getDownloadStatus() == Status.KFDISCONNECTED) {
                	if (++count == 3) {
                        wt.uiHandler.setBarColor(-1);    // LINEAR_BACKGROUND
	                    wt.uiHandler.updateProgressBar(0);
	                    wt.uiHandler.postStatus("");
	                    wt.uiHandler.postKeyname("");
	                    wt.uiHandler.postVoltage("");
	                    wt.uiHandler.postOperation(AppRenderer.instance.render("status.message.settingup"));
	                    KeySessionHandler.sendFreeUpLEDs();
	                    return;
                	}
                } 
            }

            System.gc();
            // The battery block runs on the first pass and then whenever more than 120000 ms have
            // passed since it last ran.
            if(firstTime || System.currentTimeMillis()-checkBatteryStartTime > 120000) {	// check every 2 minutes
                if (KS.isUSBKey  &&  linkID.startsWith("Z")) {
                    KeySessionHandler.sendRefreshStatus();
                    KS = readStatus();
                } else {
                    KS = KeySessionHandler.getFreshStatusFile();
                }
                count = 0;
                firstTime = false;
                String voltageStr = KS.getVoltage();
                String milliStr = KS.getMillivolts();
                // A millivolt string that is not a number throws NumberFormatException, which ends
                // the wait.
                int currentMillivolts = Integer.parseInt(milliStr);

                wt.uiHandler.postVoltage(AppRenderer.instance.render("status.battery.voltage") + " " + voltageStr);

                int cs = getVoltageStatus(currentMillivolts);
                int charging = KS.chargeStatus();
                
                wt.uiHandler.setPRBarIndeterminate(false);
                wt.uiHandler.setPRBarMinMaxValue(0, 100);
                
                wt.uiHandler.setBarColor(cs);
                wt.uiHandler.updateProgressBar(cs);
               
                // lastVoltageCheckValue starts at 0, so the first refresh pushes the raw status to
                // the worker unless the reading is exactly 0.
                if (currentMillivolts != lastVoltageCheckValue) {
                	// save off the voltage so in the next loop we will only do this if the
                	// voltage differs.
                    lastVoltageCheckValue = currentMillivolts;
                    wt.setCurrentVariables(KS.getLinkID(), KS.getRawData());
                }

                if (KS.isUSBKey  &&  KS.getLinkID().startsWith("Z")) {
                    wt.uiHandler.postKeyname(AppRenderer.instance.render("status.usb.remove.key"));
                } else {
                    wt.uiHandler.postKeyname(AppRenderer.instance.render("charge.key.remove"));
                }

                // A charge status of 0 shows charging below the 100 level and charged at 100,
                // sending the charge-complete message except for a USB key whose link ID starts
                // with "Z". Any other charge status just shows charged.
                if (charging == 0) {
                    if (cs < 100) {
                        wt.uiHandler.postStatus(AppRenderer.instance.render("status.key.charging"));
                    } else {
                        wt.uiHandler.postStatus(AppRenderer.instance.render("status.key.charged"));
                        if (!KS.isUSBKey  ||  !KS.getLinkID().startsWith("Z")) {
                            KeySessionHandler.sendChargeComplete();
                        }
                    }
                } else {
                    wt.uiHandler.postStatus(AppRenderer.instance.render("status.key.charged"));
                }
                checkBatteryStartTime = System.currentTimeMillis();
            }

            Thread.sleep(500);
        }

        throw new InterruptedException("aborted");
    }

    /**
     * Every int falls into one band: above 3950 gives 100, 3800 to 3950 gives 75, 3700 to 3799
     * gives 50, 3500 to 3699 gives 25, and below 3500 gives 0. For example, 3950 gives 75 and 3500
     * gives 25.
     */
    private int getVoltageStatus(int volts) {
        int batt = 0;
        if(volts > 3950) {
            batt = 100;
        } else if(volts >= 3800 && volts <= 3950) {
            batt = 75;
        } else if(volts >= 3700 && volts < 3800) {
            batt = 50;
        } else if(volts >= 3500 && volts < 3700) {
            batt = 25;
        } else if(volts <= 3500) {
            batt = 0;
        }
        return batt;
    }


}
