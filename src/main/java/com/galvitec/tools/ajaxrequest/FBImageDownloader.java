package com.galvitec.tools.ajaxrequest;

public class FBImageDownloader extends Thread{
	// Where the pictures come from; a run or test points it at a server on this machine.
	public static String GRAPH_URL = "http://graph.facebook.com/";
	public void run(){
		String tmp=Thread.currentThread().getName();
		String[] splited = tmp.split("@asd@123@");
		String callid=splited[1];
		tmp=splited[0];
		String filename = "fbphoto_"+tmp+".jpg";
		String imageurl = GRAPH_URL+tmp+"/picture?type=square";
		String filepath = TOTAjaxRequest.BASE_PATH+"fbphotos";
		boolean returned = WebImage.get(filepath,filename,imageurl);
		String [] retdata={tmp ,callid};
		if (returned)
			TOTAjaxRequest.callAjaxResponse(retdata);
	}
}
