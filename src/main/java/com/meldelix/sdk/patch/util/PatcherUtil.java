package com.meldelix.sdk.patch.util;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.sdk.patch.Patcher;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PatcherUtil {

	private static final String MD5_DIGEST = "md5";
	private static final String FOLDER_DELIMITER = File.separator;
	
	/**
	 * The choice follows whatever the Patcher singleton reports at the time of the call, so the
	 * answer can change between calls.
	 */
	public static FileAccess.FileType getFileType() {
		return Patcher.INSTANCE.isUseExternalStore() ? FileAccess.FileType.EXTERNAL : FileAccess.FileType.INTERNAL;
	}
	
    public static String calculateMd5HexDigest(byte[] data) {
        try {

            // No provider for this algorithm is treated as unrecoverable, and the checked
            // exception is rethrown as IllegalStateException.
            MessageDigest md5 = MessageDigest.getInstance(MD5_DIGEST);

            md5.update(data, 0, data.length);
            byte[] md5Bytes = md5.digest();

            StringBuffer md5StrBfr = new StringBuffer();
            for (byte md5Byte : md5Bytes) {
                // Bytes from 0 to 15 produce a single hex digit, so a leading zero is added
                // to keep the string at 32 characters.
                String hexStr = Integer.toHexString(md5Byte);
                if (hexStr.length() < 2) {
                    hexStr = "0" + hexStr;
                }

                if (hexStr.length() > 2) {

                    // Negative bytes are sign-extended to an int, so only use the last two characters.
                    hexStr = hexStr.substring(hexStr.length() - 2, hexStr.length());
                }
                md5StrBfr.append(hexStr);

            }

            String md5Str = md5StrBfr.toString();
            return md5Str;

        } catch (NoSuchAlgorithmException e) {

            throw new IllegalStateException(e);
        }
    }
    
    public static FileAccess.FileType getCacheType() {
		return Patcher.INSTANCE.isUseExternalStore() ?
				FileAccess.FileType.EXTERNAL_CACHE :
				FileAccess.FileType.INTERNAL_CACHE;
	}
    
    /**
     * Returns only the regular files directly inside directoryPath, with no recursion; a null path
     * or a path that is not a directory gives an empty list.
     */
    public static List<String> enumerateFiles(String directoryPath) {
    	
        List<String> enumeratedFiles = new ArrayList<String>();
        if (directoryPath != null) {
        
            // Iterate files and directories
            File directory = new File(directoryPath);
            if (directory.isDirectory()) {
                
                // list() can return null if the directory cannot be read after the isDirectory
                // check, and the loop would then throw.
                String[] childFileList = directory.list();
                
                // Expand each child
                for (String childFile : childFileList) {
                    
                    String subFilePath = directoryPath + File.separatorChar + childFile;
                    File subFile =  new File(subFilePath);
					
                    // Sub directories are skipped
                    if (subFile.isDirectory() == false) {
                        
                        // Just add the file.
                        enumeratedFiles.add(subFilePath);
                    }
                }
            }
        }
        
        // Return the results
        return enumeratedFiles;
    }
    
    /**
     * Returns null if either argument is null, and returns path unchanged when it does not start
     * with relativeToPath.
     */
    public static String getPathRelativeTo(String path, String relativeToPath) {
    	
        String relativePath = null;
        
        if (path == null) {
            
            // Bad argument
            relativePath = null;
        }
        else if (relativeToPath == null) {
            
            // Bad argument
            relativePath = null;
        }
        else if(path.startsWith(relativeToPath) == false) {
            
            // Not under the parent path, return it unchanged
            relativePath = path;
        }
        else {
            
            // Strip off the parent path and leading folder delimiter so that
            // this is truly a relative path.
            
            // Remove the parent
            relativePath = path.replaceFirst(Pattern.quote(relativeToPath), "");
            
            if (relativePath == null) {
                
                // Relative path can't be made.
                relativePath = null;
            }
            else if(relativePath.startsWith(FOLDER_DELIMITER)) {
                
                // Strip off the first character since path is not meant to start with "/"
                relativePath = relativePath.substring(1);
            }
        }
        
        return relativePath;
    }
    
    /**
     * Walks the tree depth first, and each subdirectory is listed just before its own descendants.
     * Regular files are never included.
     */
    public static List<String> enumerateDirectories(String directoryPath) {
    	
        List<String> enumeratedDirectories = new ArrayList<String>();
        if (directoryPath != null) {
            
            // Iterate files and directories
            File directory = new File(directoryPath);
            if (directory.isDirectory()) {
                
                String[] childFileList = directory.list();
                
                // Expand each directory by crawling the tree of available files
                for (String childFile : childFileList) {
                    
                    // Uses the platform separator string, so this matches the separatorChar join
                    // in enumerateFiles.
                    String subDirectoryPath = directoryPath + FOLDER_DELIMITER + childFile;
                    
                    File subDirectory = new File(subDirectoryPath);

                    // Sub directories are handled as another call to this method
                    if (subDirectory.isDirectory()) {
                    
                        // Add the sub directory to the list
                        enumeratedDirectories.add(subDirectoryPath);
                        
                        // Expand the subdirectory as well
                        List<String> subDirectories = enumerateDirectories(subDirectoryPath);
                        
                        // Add the result to the current list
                        enumeratedDirectories.addAll(subDirectories);
                    }
                }
            }
        }
        
        // Return the results
        return enumeratedDirectories;
    }
    
    /**
	 * Short-hand method that ensures a folder path has a folder delimiter tacked on to the end of the string.
	 * 
	 * @param folder	The folder path to be processed.
	 * 
	 * @return			The folder path with a folder delimiter appended.
	 * 
	 */
	public static String ensureFolderDelimiterSuffix(String folder) {
		
		String ensuredFolder = folder;
		
		if (ensuredFolder == null) {
			
			return null;
		}
		else if (ensuredFolder.endsWith(FOLDER_DELIMITER) == true) {
			
			return ensuredFolder;
		}
		else {
			
			ensuredFolder = ensuredFolder + FOLDER_DELIMITER;
		}
		
		return ensuredFolder;
	}
	
	/**
	 * Short-hand method that ensures a folder path has a folder delimiter tacked on to the front of the string.
	 * 
	 * @param folder	The folder path to be processed.
	 * 
	 * @return			The folder path with a folder delimiter prepended.
	 * 
	 */
	public static String ensureFolderDelimiterPrefix(String folder) {
		
		String ensuredFolder = folder;
		
		if (ensuredFolder == null) {
			
			return null;
		}
		else if (ensuredFolder.startsWith(FOLDER_DELIMITER)) {
			
			return ensuredFolder;
		}
		else {
			
			ensuredFolder = FOLDER_DELIMITER + ensuredFolder;
		}
		
		return ensuredFolder;
	}
	
	/**
	 * Returns the path of all parent folders. i.e. the root of the path.
	 * 
	 * @param url			The url to be processed.
	 * @return			The root url of the passed url.
	 */
	public static String getRoot(String url) {
		
		String root = null;
		if (url == null) {
			
			root = null;
		}
		else {
			
			// find the last index of the folder delimiter
			int index = url.lastIndexOf(FOLDER_DELIMITER);
		
			if(index == -1) {
				
				root = "";
			}
			
			// substring the root
			else {
				
				root = url.substring(0, index + 1);
			}
		}
		
		return root;
	}
	
	/**
	 * Returns only the file part of a url. i.e. the file without any parent folders.
	 * 
	 * @param url			The url to be processed
	 * 
	 * @return			The file name that was passed in with the /part1/part2/parent1/parent2 removed
	 * 
	 */
	public static String getFile(String url) {
		
		String file = null;

		if(url == null) {
			
			file = null;
		}
		else {
			
			int index = url.lastIndexOf(FOLDER_DELIMITER);
			
			// root is no parents
			if(index == -1) {
				
				file = url;
			}
			else {
				
				// no file
				if(index == url.length()) {
					
					file = "";
				}
				
				// return a substring
				else {
					
					file = url.substring(index+1, url.length());
				}
			}
		}
		
		return file;
	}
	
}
