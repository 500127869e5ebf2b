/*
 * Downloads an image URL into a file under the given directory, creating the directory first. It
 * returns whether the file was written completely.
 */
package com.galvitec.tools.ajaxrequest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class WebImage {
	
	
	 public static boolean get(String filepath, String filename, String imageurl){
		 boolean returned = false;
		 InputStream is = null;
		 FileOutputStream fos = null;
		 try {
			 File tmpdirfile = new File(filepath);
			 tmpdirfile.mkdirs();
			 
			 URL url = new URL(imageurl);
			 URLConnection ucon = url.openConnection();
			 is = ucon.getInputStream();
			 BufferedInputStream bis = new BufferedInputStream(is);
			 // 1 writes the bytes as received. 2 is chosen when Content-Type ends in /gif, for
			 // example image/gif.
			 int isgif = 1;
			 if (ucon.getContentType().matches("^.*/gif$"))
				 isgif=2;
			 File file = new File(filepath+"/"+filename);
			 
			 ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			 BufferedOutputStream ConvertGIF_BO = new BufferedOutputStream(bytesOut);
			 int current = 0;
			 
			 // Every byte goes into baf, which starts at capacity 50 and grows, and into bytesOut.
			 // baf's length tells the decoder how many bytes of bytesOut's copy to read.
			 ByteArrayBuffer baf = new ByteArrayBuffer(50);
			 while ((current = bis.read()) != -1) {
			 	baf.append((byte) current);
			 	ConvertGIF_BO.write((byte) current);
			 }
			 ConvertGIF_BO.close();
			 fos = new FileOutputStream(file);
			 if (isgif==2){
				 // GIF images are re-encoded as JPEG; bytes that do not decode fail the download
				 Bitmap bitmap = BitmapFactory.decodeByteArray(bytesOut.toByteArray(), 0, baf.length());
				 if (bitmap == null)
					 throw new IOException("GIF not decodable: " + imageurl);
				 bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			 } else {
				 fos.write(baf.toByteArray());
			 }
			 bytesOut.close();
			 fos.close();
			 // Set only after both streams close without error, so any IOException on the way
			 // leaves the result false.
			 returned=true; 
		 } catch ( IOException e) {
			 // a file begun and not finished is not left to pass for the image
			 if (fos != null)
				 new File(filepath+"/"+filename).delete();
		 } finally {
			 // Closes the input and closes the file a second time. Errors from closing are
			 // swallowed, so the result already decided stands.
			 try {
				 if (is != null)
					 is.close();
				 if (fos != null)
					 fos.close();
			 } catch (IOException e) {
			 }
		 }
		 return returned;
	 }
}
