package cn.zalnevik.cache.net;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.util.FileTypes;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.UrlUtil;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

public class ImageSaver {
	private Context context;
	public ImageSaver(Context context){
		this.context = context;
	}
	/**
	 * Get the value of the "Content-Location" header of the given <code>part</code>.
	 * @param part the body part whose "Content-Location" header we want to read.
	 * @return the value of the "Content-Location" header of the given <code>part</code>, or null if this 
	 * header does not exist.
	 */
	private static String getContentLocation(MimeBodyPart part){
		if (part == null) return null;
		
		try{
			Enumeration headers = part.getAllHeaders();
			while (headers.hasMoreElements()) {
				Header header = (Header) headers.nextElement();
				if (header.getName().compareTo("Content-Location") == 0) 
					return header.getValue();
			}
		}catch(MessagingException e){}
		
		return null;
	}
	/**
	 * parse file name from the specified url string
	 * @param url
	 * @return
	 */
	private String getFileName(String url){
		String fileName = UrlUtil.getFileName(url);
		if(fileName.endsWith(".bin"))
			return fileName.substring(0, fileName.length()-4);
		else
			return fileName;
	}
	/**
	 * check that the given file lies within the given directory
	 * @param dir
	 * @param file
	 * @return
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	/**
	 * scan for picture media
	 * @param savedImage
	 */
	private void scanMedia(File savedImage){
		// MediaStore rejects a row written with a file path (_data); the scanner adds the file.
		MediaScannerConnection.scanFile(context, new String[]{savedImage.getAbsolutePath()}, null, null);
		
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(Uri.fromFile(savedImage));
		context.sendBroadcast(scanIntent);
	}
	/**
	 * Save the data of the given <code>InputStream</code> into the given <code>File</code>.
	 * @param file the file where to save the data of the given <code>InputStream</code>.
	 * @param dataStream the data to save.
	 * @return the file as it lies on disk, with any image extension added, or null unless the data
	 * was written and all streams were closed successfully.
	 */
	private File saveStream(File file, InputStream dataStream){
		if(file == null || dataStream == null)
			return null;

		File saved = null;
		File written = file;
		BufferedInputStream in = null;
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		try {
			in = new BufferedInputStream(dataStream);
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(new DataOutputStream(fos));
			
			byte data[] = new byte[1024];
			int count;
			while ((count = in.read(data)) != -1){
				bos.write(data, 0, count);
			}
			bos.flush();

			String filePath = file.getPath();
			if(!FileTypes.isImage(filePath)){
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, options);
				String type = options.outMimeType;
				if(type != null){
				String ext = (type.contains("png")) ? "png" :
					(type.contains("gif")) ? "gif" : 
						(type.contains("bmp")) ? "bmp" : 
							(type.contains("webp")) ? "webp" : "jpg";
				File NewFile = new File(filePath + "." + ext);
				if(file.renameTo(NewFile)) written = NewFile;
				}
			}
			saved = written;
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				if(bos != null) bos.close();
				if(fos != null) fos.close();
				if(in != null) in.close();
				if(dataStream != null) dataStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				saved = null;
			}
		}
		return saved;
	}
	/**
	 * is saveable resource
	 * @param mainFileName
	 * @param url
	 * @return
	 */
	private boolean isSaveableResource(String mainFileName, String url){
		if(!mainFileName.equals(url) && 
				!url.endsWith(".js") && !url.endsWith(".html"))
			return true;
		return false;
	}
	/**
	 * save mhtml resources
	 * @param mainFileName
	 * @param filePath
	 * @return
	 */
	public boolean saveMhtmlResources(String mainFileName, String filePath){
		boolean isOK = false;
		try {
			FileInputStream fileInput = new FileInputStream(filePath);
			Properties props = System.getProperties();
			Session session = Session.getDefaultInstance(props, null);
	        MimeMessage message;
	        try {
	        	message = new MimeMessage(session, fileInput);
	        } finally {
	        	fileInput.close();
	        }
	        Object content = message.getContent();
	        if (content instanceof Multipart){    
	        	MimeMultipart multipart = (MimeMultipart)content;
	        	File dir = null;
	        	if(multipart.getCount() > 0){
	                String name = new File(filePath).getName();
	        		dir = new File(StoragePaths.pictureMetaDir + "/" + name);
	        	}
	        	
	        	if(dir != null && (dir.exists() || dir.mkdirs())){
	        		MimeBodyPart part;
		        	String contentLocation;
			        String imageSavePath;
			        for(int counter = 0; counter < multipart.getCount(); counter++){
			        	part = (MimeBodyPart) multipart.getBodyPart(counter);
			        	contentLocation = getContentLocation(part);

	                	 if (contentLocation == null || contentLocation.length() == 0 || !isSaveableResource(mainFileName, contentLocation))
	                        continue;
	            		 imageSavePath = dir.getAbsolutePath() + "/" + getFileName(contentLocation);
	            		 File imageFile = new File(imageSavePath);
	            		 if (!isInsideDir(dir, imageFile))
	            			 continue;
	            		 saveStream(imageFile, part.getInputStream());
			        } 
			        FileUtils.deletePath(filePath);
	        		isOK = true;
	        	}
	        }else{
			    FileUtils.deletePath(filePath);
	        }
		}catch (Exception e) {
			e.printStackTrace();
		    FileUtils.deletePath(filePath);
		}
		return isOK;
	}
	/**
	 * save the image with the given url from an mhtml file
	 * @param url
	 * @param filePath
	 * @return
	 */
	public boolean saveMhtmlFile(String url, String filePath){
		try {
			FileInputStream fileInput = new FileInputStream(filePath);
			Properties props = System.getProperties();
			Session session = Session.getDefaultInstance(props, null);
	        MimeMessage message;
	        try {
	        	message = new MimeMessage(session, fileInput);
	        } finally {
	        	fileInput.close();
	        }
	        Object content = message.getContent();
	        if (content instanceof Multipart){    
	        	MimeMultipart multipart = (MimeMultipart)content;
	    		File dir = multipart.getCount() > 0 ? new File(StoragePaths.picturesDir) : null;
	    		if(dir == null || (!dir.exists() && !dir.mkdirs()))
	    			return false;
    			String name;
        		for(int counter = 0; counter < multipart.getCount(); counter++) {  
        		    MimeBodyPart part = (MimeBodyPart) multipart.getBodyPart(counter); 
        		    String savePath;
        		    name = getContentLocation(part);
        		    if(!TextUtils.isEmpty(name) && url.equals(name)){
        		    	 
        		    	 savePath = dir.getAbsolutePath() + "/" + getFileName(name);
        		    	 File saveImage = new File(savePath);
        		    	 if (!isInsideDir(dir, saveImage))
        		    		 continue;
        		    	 File savedImage = saveStream(saveImage, part.getInputStream());
        		    	 if (savedImage == null)
        		    		 break;
           			     FileUtils.deletePath(filePath);
        			     scanMedia(savedImage);
        		    	 return true;
        		    }
        		}
	        }	
		} catch (Exception e) {
			e.printStackTrace();
		}
	    FileUtils.deletePath(filePath);
		return false;
	}
}
