/*
 * Thread that saves one image under downloadedimages, reading the URL, file name and call id from
 * its own name. Only a successful download is reported back.
 */
package com.galvitec.tools.ajaxrequest;

public class ImageDownloader extends Thread{
	public void run(){
		String tmp=Thread.currentThread().getName();
		String[] splited = tmp.split("@asd@123@");
		String callid = splited[2];
		String imageurl = splited[0];
		String filename = splited[1];
		String filepath = TOTAjaxRequest.BASE_PATH+"downloadedimages";
		boolean returned = WebImage.get(filepath,filename,imageurl);
		String [] retdata={"'"+filepath+"/"+filename+"'" ,callid};
		if (returned)
			TOTAjaxRequest.callAjaxResponse(retdata);
	}
}
