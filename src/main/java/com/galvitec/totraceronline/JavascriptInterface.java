/*
 * Forwards requests to the Main activity that created it, mostly by wrapping each call in a
 * Runnable posted to mainClass.mHandler, so the work runs later on that handler's thread in the
 * order it was posted. The methods that return values, and the image and Facebook ones, call
 * through directly on the caller's thread instead. The GL methods take fixed-point int arrays
 * scaled by 1,000,000, turn them into floats, and write them into state held by
 * mainClass.glRenderer: objList, per-object matrix buffers, the world matrix and the batch arrays.
 * Texture loading goes straight to the GL surface's event queue. Calls for one object index rely
 * on glObjAdd having been posted first, since the other object calls index objList directly.
 */
package com.galvitec.totraceronline;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieSyncManager;

import com.galvitec.tools.ajaxrequest.TOTAjaxRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class JavascriptInterface 
{
    Context myApp;
    public Main mainClass;
    
    /**
     * The cast makes construction fail with ClassCastException unless the context is a Main; myApp
     * and mainClass then refer to the same object.
     */
    public JavascriptInterface(Context _context)
    {
    	this.myApp = _context;
    	this.mainClass = (Main)_context;
    }

    /**
     * Copies two fixed-point arrays into the renderer's batch arrays on the handler thread. The
     * first overwrites from index 0, while the second is appended after batchUpdateSize2. For
     * example, with batchUpdateSize2 at 6 and arr2 of length 3, the values land at 6..8 and the
     * size becomes 9. Both destinations must already be large enough, or intToFloatArray throws
     * ArrayIndexOutOfBoundsException.
     */
    private class glObjUpdateListClass implements Runnable
    {
    	private int[] arr;
    	private int[] arr2;

        private glObjUpdateListClass(int[] _arr,int[] _arr2)
        {
        	this.arr = _arr;
        	this.arr2 = _arr2; 
        }
        
    	public void run()
    	{
    		// The first array's size is replaced on each call, unlike batchUpdateSize2, which
    		// keeps growing across calls.
    		mainClass.glRenderer.batchUpdateSize = arr.length;
    		intToFloatArray(mainClass.glRenderer.batchUpdateArray,arr,0);
    		intToFloatArray(mainClass.glRenderer.batchUpdateArray2,arr2,mainClass.glRenderer.batchUpdateSize2);
    		mainClass.glRenderer.batchUpdateSize2 += arr2.length;
    		arr = null;
    	}
    }    
    
    public void closeApp(){
    	// sendKill is posted in the same Runnable as finish and runs before it.
    	mainClass.mHandler.post(new Runnable()
        {
          public void run()
          {
       	     mainClass.sendKill();
    	     // finish() brings onDestroy, so it is not called here too
    	     mainClass.finish();
          }
        });
    }

    /**
     * Runs on the caller's thread and returns Main's answer directly rather than posting.
     */
    public boolean paidChallenge(){
    	return mainClass.paidChallenge();
    }
    
    public void payPurchase(String name){
    	mainClass.mHandler.post(new payPurchaseClass(name));
    }


	public void ajax(String url,String func){
		mainClass.mHandler.post(new ajaxClass(url,func));
    }

	/**
	 * Posted, so this returns before the file is written; a getFile issued right after runs on the
	 * caller's thread and can read before the posted write happens.
	 */
	public void saveFile(String name,String txt){
		mainClass.mHandler.post(new saveFileClass(name,txt));		   
    }
    
	public String getFile(String name){   
		return mainClass.getFile(name);
	}

    /**
     * Like the other small Runnable classes below, this only carries the call's arguments to the
     * handler thread and passes them on unchanged when run.
     */
    public class ajaxClass implements Runnable{
    	private String url;
    	private String func;
    	public ajaxClass(String _url,String _func){
    		this.url = _url;
    		this.func = _func;
    	}
		public void run() {			
			mainClass.ajax(this.url, this.func);
		}
    }
    public class payPurchaseClass implements Runnable{
    	private String name;
    	public payPurchaseClass(String _name){
    		this.name=_name;
    	}
		public void run() {			
			mainClass.payPurchase(this.name);
		}
    }

    public class saveFileClass implements Runnable{
    	private String name;
    	private String txt;
    	public saveFileClass(String _name,String _txt){
    		this.name = _name;
    		this.txt = _txt;
    	}
		public void run() {			
			mainClass.saveFile(this.name, this.txt);
		}
    }

	public void closeImg(){
    	mainClass.mHandler.post(new Runnable()
        {
          public void run()
          {
    		  // INVISIBLE hides the view but keeps its place in the layout.
    		  mainClass.imageObj.setVisibility(View.INVISIBLE);
          }
        });
    }	

    /* ****************************************************************** */
    /* IMAGE DOWNLOADS                                                    */
    /* ****************************************************************** */
    public void imageDownload(String request){
    	// Delegated to the static helper on the caller's thread, not through mHandler.
    	TOTAjaxRequest.imageDownload(request);
    }

    public void FBImageDownload(String request){
    	TOTAjaxRequest.FBImageDownload(request);
    }

    /**
     * The helper's int result is returned as is.
     */
    public int FBImageExists(String fbid){
    	return TOTAjaxRequest.FBImageExists(fbid);
    }

    public String getFBImgPath(String fbid){
    	return TOTAjaxRequest.getFBImgPath(fbid);
    }

    /* ****************************************************************** */
    /* KIIP                                                               */
    /* ****************************************************************** */
    public void testKiip(){
    	mainClass.mHandler.post(new Runnable(){
    		public void run(){
    			mainClass.testKiip();
    		}    	
    	});
    }	
    
    /* ****************************************************************** */
    /* GL: TORNAR A FER VISIBLE LA CAPA 3D																   	*/
    /* ****************************************************************** */
	public void glStart(){
    	mainClass.mHandler.post(new Runnable()
        {
          public void run()
          {
    		  // setContentView replaces the whole activity content with the GL surface before it
    		  // is made visible.
    		  mainClass.setContentView(mainClass.glSurface);
    		  mainClass.glSurface.setVisibility(View.VISIBLE);
          }
        });
    }    
    
    /* ****************************************************************** */
    /* OBRIR EL NAVEGADOR DE DISP																		   	*/
    /* ****************************************************************** */
    public void openBrowser(String url){
        // Copied to a final local so the anonymous Runnable can capture it.
        final String fullUrl=url;
    	mainClass.mHandler.post(new Runnable(){
    		public void run(){
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Uri.parse does not validate the string; startActivity throws
                // ActivityNotFoundException if no installed app handles the view intent.
                i.setData(Uri.parse(fullUrl));
                mainClass.startActivity(i);
    		}    	
    	});
    }
    
    /* ****************************************************************** */
    /* GL: OCULTAR LA CAPA 3D																			   	*/
    /* ****************************************************************** */
	public void glClean(){
    	mainClass.mHandler.post(new Runnable()
        {
          public void run()
          {
            // Only sets the renderer's flag; view visibility is left as it is.
            mainClass.glRenderer.hide=true;
          }
        });
    }    
    
    /* ****************************************************************** */
    /* GL: TORNAR A FER VISIBLE LA CAPA 3D																   	*/
    /* ****************************************************************** */
	public void glShow(){
    	mainClass.mHandler.post(new Runnable()
        {
          public void run()
          {
        	// the buffers are freed on the GL thread, the only one where the surface's GL context is current
        	mainClass.glSurface.queueEvent(new Runnable()
            {
              public void run()
              {
                mainClass.glRenderer.freeBuffers();
              }
            });
    		mainClass.glSurface.setVisibility(View.VISIBLE);
    		mainClass.wvBrowser.setVisibility(View.INVISIBLE);
    		// Within this class, disabled is only ever cleared, here.
    		mainClass.glRenderer.disabled = false;
          }
        });
    }    
    
    /* ****************************************************************** */
    /* GL: OCULTAR LA CAPA 3D																			   	*/
    /* ****************************************************************** */
	public void glHide(){
    	mainClass.mHandler.post(new Runnable()
        {
          public void run()
          {
    		// Only swaps which view is visible; the renderer's disabled and hide flags are not
    		// touched.
    		mainClass.glSurface.setVisibility(View.INVISIBLE);
    		mainClass.wvBrowser.setVisibility(View.VISIBLE);
          }
        });
    }    

    /* ****************************************************************** */
    /* COOKIES(): GUARDAR LES COOKIES DEL NAVEGADO														   	*/
    /* ****************************************************************** */
    public void cookieSync(){
    	mainClass.mHandler.post(new Runnable()
        {
          public void run()
          {
        	  // CookieSyncManager.getInstance throws IllegalStateException unless createInstance
        	  // was called earlier in the process.
        	  CookieSyncManager.getInstance().sync();
          }
        });
    }

    /* ****************************************************************** */
    /* GL: CARREGAR UNA O DIVERSES TEXTURES AL GL GLOBAL								   	*/
    /* ****************************************************************** */
    public class glTextureLoadClass implements Runnable
	{
    	private String[] fileList;
    	public glTextureLoadClass(String[] _fl){ this.fileList = _fl; }
		public void run() 
		{
	        try {
	            // An IOException from loading ends the run silently, with no report back to the
	            // caller.
	            mainClass.glRenderer.glTextures.load(fileList);
	        } catch (IOException e) 
	        {        	
	        }
		}

    }
    /**
     * This goes to the GL event queue rather than mHandler, so it is not ordered against object
     * calls posted through the handler.
     */
    public void glTextureLoad(String[] fileList)
    {
    	// uploaded on the GL thread, the only one where the surface's GL context is current
    	mainClass.glSurface.queueEvent(new glTextureLoadClass(fileList));
    }    

    /* ****************************************************************** */
    /* GL: ACTUALITZAR LA BATCH LIST DE OBJECTES        								   	*/
    /* ****************************************************************** */
    public void glObjUpdateList(int[] arr,int[] arr2){
    	mainClass.mHandler.post(new glObjUpdateListClass(arr,arr2));
    }
    /* ****************************************************************** */
    /* GL: AFEGIR UN NOU OBJECTE 3D AL MOTOR DE GL					      								   	*/
    /* ****************************************************************** */
    public class glObjAddClass implements Runnable
	{
    	private int idx;
    	private int parent;
    	private float[] vertices = null;
    	private float[] matrix = null;
    	private short[] indexes = null;
    	private int texture;
    	private float[] textureMap = null;
    	private boolean depthTest;
    	private boolean orthographic;

    	/**
    	 * The fixed-point arrays are converted here on the caller's thread, so the handler only
    	 * sees floats. A null destination makes intToFloatArray allocate a fresh array. indexes is
    	 * kept by reference. Only the value 1 turns depthTest or orthographic on.
    	 */
    	public glObjAddClass(int _idx, int _parent, int[] _vertices, short[] _indexes, int[] _matrix, int _texture, int[] _textureMap, int _depthTest, int _orthographic)
    	{ 
    		this.idx=_idx;
    		this.parent=_parent;
    		this.vertices=intToFloatArray(vertices,_vertices,0);  
    		this.indexes=_indexes;
    		this.matrix=intToFloatArray(matrix,_matrix,0);
    		this.texture= _texture;
    		this.textureMap=intToFloatArray(textureMap,_textureMap,0);
    		this.depthTest=_depthTest==1;
    		this.orthographic=_orthographic==1; 
  
    	}
		public void run() 
		{
			GlDraw newObj = new GlDraw(
					this.idx,this.parent,
					this.vertices, this.indexes,
					this.matrix,
					this.texture, this.textureMap,
					this.depthTest,this.orthographic,mainClass);
			
			// Grows objList when idx falls outside it, with 10 spare slots. For example, a length
			// of 5 and idx 7 give a new array of 17 with slots 0..4 copied and the rest null.
			if (mainClass.glRenderer.objList.length<=this.idx) {
				GlDraw[] tmp=new GlDraw[this.idx+10];
				int i;
				for (i=0;i<mainClass.glRenderer.objList.length;i++) tmp[i]=mainClass.glRenderer.objList[i];
				for (;i<tmp.length;i++) tmp[i]=null;
				mainClass.glRenderer.objList=tmp;
			}
			
			// Any object already stored at this index is replaced.
			mainClass.glRenderer.objList[this.idx]=newObj;
		}
    }    
    public void glObjAdd(int _idx, 
			   int _parent,
			   int[] _vertices, 
			   short[] _indexes, 
			   int[] _matrix, 
			   int _texture, 
			   int[] _textureMap,
			   int _depthTest,int _orthographic)
    {
    	mainClass.mHandler.post(new glObjAddClass(_idx,_parent,_vertices,_indexes,_matrix,_texture,_textureMap,_depthTest,_orthographic));
    }    

    /* ****************************************************************** */
    /* GL: TRANSFORMAR LMATRIU DEL'OBJECTE ACTIU								  	*/
    /* ****************************************************************** */
    public class glObjTransformClass implements Runnable
	{
    	private int idx;
    	private float[] matrix;
    	public glObjTransformClass(int _idx, int[] _matrix)
    	{ 
    		this.idx=_idx;
    		this.matrix=intToFloatArray(matrix,_matrix,0); 
    		_matrix = null;
    		
    	}
		public void run() 
		{
			// Overwrites the object's existing matrix buffer in place. objList[idx] must be
			// non-null, and the new matrix must fit the buffer's remaining space, or put throws
			// BufferOverflowException.
			fBuffer2(mainClass.glRenderer.objList[this.idx].matrixBuffer, matrix);
		}
    }
    public void glObjTransform(int _idx, int[] _matrix)
    {        	
    	mainClass.mHandler.post(new glObjTransformClass(_idx,_matrix));
    }
    
    /* ****************************************************************** */
    /* GL: CANVIAR LA VISIBILITAT DE L'OBJECTE ACTIU							  	*/
    /* ****************************************************************** */
    public class glObjSetVisibilityClass implements Runnable
	{
    	private int idx,val;
    	public glObjSetVisibilityClass(int _idx, int _val)
    	{ 
    		this.idx=_idx;
    		this.val=_val;
    	}
		public void run() 
			{	mainClass.glRenderer.objList[this.idx].visible = this.val==1;}
    }
    public void glObjSetVisibility(int _idx, int _val)
    {        	
    	mainClass.mHandler.post(new glObjSetVisibilityClass(_idx,_val));
    }

    public void glEcho(int[] mx){
        // Converted on the caller's thread. Each of the first 50 values at most becomes its own
        // posted script call, so for example mx [1500000, 0] posts debug(0,1.5) and then
        // debug(1,0.0).
        float[] echo = intToFloatArray(null,mx,0);
        int max=echo.length; if (max>50) max=50;
        for (int i=0;i<max;i++) {
        	final String js = "javascript:debug("+i+","+echo[i]+");";
        	mainClass.mHandler.post(new Runnable()
            {
              public void run()
              {
                mainClass.wvBrowser.loadUrl(js);
              }
            });
        }
        echo=null;
        mx=null;
    }
 
    public void glObjReset(){
       	mainClass.mHandler.post(new Runnable()
        {
          public void run()
          {
          }
        });
    }   
    
    /* ****************************************************************** */
    /* GL: TRANSFORMAR LMATRIU DEL'OBJECTE ACTIU								  	*/
    /* ****************************************************************** */
    public class glObjPosTransformClass implements Runnable
	{
    	private int idx;
    	private float[] matrix;
    	public glObjPosTransformClass(int _idx, int[] _matrix)
    	{ 
    		this.idx=_idx;
    		this.matrix=intToFloatArray(matrix,_matrix,0); 
    		
    	}
		public void run() 
			{	if (mainClass.glRenderer.objList[this.idx].posMatrixBuffer==null)
				mainClass.glRenderer.objList[this.idx].posMatrixBuffer = fBuffer(matrix);
				else
					fBuffer2(mainClass.glRenderer.objList[this.idx].posMatrixBuffer, matrix);
				}
    }
    public void glObjPosTransform(int _idx, int[] _matrix)
    {        	
    	mainClass.mHandler.post(new glObjPosTransformClass(_idx,_matrix));
    }
    

    /* ****************************************************************** */
    /* GL: ASSIGNAR EL PARE DE L'OBJECTE ACTIU								  	*/
    /* ****************************************************************** */
    public class glObjAttachParentClass implements Runnable
	{
    	private int idx,parent;
    	public glObjAttachParentClass(int _idx, int _parent)
    	{ 
    		this.idx=_idx;
    		this.parent=_parent;
    		
    	}
		public void run() 
			{	GlDraw myObj=mainClass.glRenderer.objList[this.idx];
				myObj.attachParent(parent);
			}
    }
    public void glObjAttachParent(int _idx, int _parent)
    {        	
    	mainClass.mHandler.post(new glObjAttachParentClass(_idx,_parent));
    }
    

    /* ****************************************************************** */
    /* GL: RE-FER TEXTURE MAPING DE L'OBJECTE ACTIU										  	*/
    /* ****************************************************************** */
    public class glObjTextureMapClass implements Runnable
	{
    	private int idx;
    	private int texture;
    	private float[] textureMap = null;
    	public glObjTextureMapClass(int _idx, int _texture, int[] _textureMap)
    	{ 
    		this.idx=_idx;
    		this.texture=_texture;
    		this.textureMap=intToFloatArray(textureMap,_textureMap,0);  
    		
    	}
		public void run() 
		{
			GlDraw myObj = mainClass.glRenderer.objList[this.idx];
			
			myObj.texture= this.texture;
			// A new direct buffer is allocated on each call rather than reusing the old one, so
			// the map's length can change between calls.
			myObj.textureBuffer = fBuffer(this.textureMap);
			myObj.textureBufferIdx =-1;
		}
    }
    public void glObjTextureMap(int _idx, int _texture, int[] _textureMap)
    {    
    	mainClass.mHandler.post(new glObjTextureMapClass(_idx,_texture, _textureMap));
    }
    
    public class glWorldMatrixClass implements Runnable
	{
    	private float[] matrix;
    	public glWorldMatrixClass(int[] _matrix)
    	{ 
    		this.matrix=intToFloatArray(matrix,_matrix,0); 
    		_matrix = null;
    		
    	}
		public void run() 
		{
			// Same lazy pattern as the position matrix: the first call sizes the buffer and later
			// calls overwrite it in place.
			if(mainClass.glRenderer.worldMatrixBuffer==null) 
				mainClass.glRenderer.worldMatrixBuffer = fBuffer(matrix);
			else
				fBuffer2(mainClass.glRenderer.worldMatrixBuffer, matrix);
		}
    }
    public void glWorldMatrix(int[] _matrix)
    {        	
    	mainClass.mHandler.post(new glWorldMatrixClass(_matrix));
    }    
    
    /* ****************************************************************** */
    /* GL: FER UN FLAG PER AVISAR AL DRAW                                 */
    /* ****************************************************************** */
	public void glRenderFlag(){
    	mainClass.mHandler.post(new Runnable()
        {
          public void run()
          {
        	// Set on the handler thread; whatever reads it elsewhere sees it only after this
        	// posted Runnable runs.
        	mainClass.glRenderer.renderFlag = true;
          }
        });
    }
	
	/* ****************************************************************** */
    /* ADVERTISING: AMAGAR BANNER																			   	*/
    /* ****************************************************************** */
	public void hideAd()
    {
    	mainClass.mHandler.post(new Runnable()
        {
          public void run()
          {
        	mainClass.ad.setVisibility(View.INVISIBLE);
          }
        });
    }

    /* ****************************************************************** */
    /* NOTIFY PHID                                                        */
    /* ****************************************************************** */
	public void _TRfafc()
    {
    	mainClass.mHandler.post(new Runnable()
        {
          public void run()
          {
        	// Embeds mainClass.phid between single quotes as the argument to the page function.
        	mainClass.wvBrowser.loadUrl("javascript:_TRfafb('"+mainClass.phid+"');");
          }
        });
    }
	

    /* ****************************************************************** */
    /* ADVERTISING: PASSAR BANNER																				*/
    /* ****************************************************************** */
	public void showAd()
    {
    	mainClass.mHandler.post(new Runnable()
        {
          public void run()
          {
        	mainClass.ad.setVisibility(View.VISIBLE);
          }
        });
    }
    
    /* ****************************************************************** */
    /* VIBRAR																							   	*/
    /* ****************************************************************** */
	public void vibrate(int t){
		// Only 0 is remapped, to 100; any other value, negative included, is passed through
		// unchanged.
		if (t==0) t=100;
    	mainClass.mHandler.post(new Vibrate(t));
    }

	
	/* ****************************************************************** */
	/* SONIDO																							   	*/
	/* ****************************************************************** */
	public class class_sound_start implements Runnable{
		public int i;
		public float vol;
		public boolean looping;
		/**
		 * Volume arrives in thousandths, so 750 becomes 0.75. The looping flag reaches the sound
		 * manager as 1 or 0.
		 */
		public class_sound_start(int i,int volume,boolean looping){
			this.i = i;
			this.vol = volume/1000.0f;
			this.looping = looping;
		}
		public void run(){
			mainClass.sndManager.play(this.i,vol, (looping?1:0));
		}		
	}	
	
	/* ****************************************************************** */
	/* SONIDO																							   	*/
	/* ****************************************************************** */
	public class class_sound_stop implements Runnable{
		public int i;
		public class_sound_stop(int i){
			this.i = i;
		}
		public void run(){
			mainClass.sndManager.stop(this.i);
		}		
	}		
	
	public void startSound(int i,int volume,int looping){		
		boolean loop = false;
		// Only the value 1 enables looping; every other value plays once.
		if (looping==1) loop = true;
		mainClass.mHandler.post(new class_sound_start(i,volume,loop));
	}
	
    public class class_sound_rate implements Runnable{
    	public int i;
    	public float r;
    	/**
    	 * Rate is in thousandths as well, so 1000 gives 1.0 and 500 gives 0.5.
    	 */
    	public class_sound_rate(int i,int rate){
    		this.i = i;
    		this.r = rate / 1000.0f;
    	}
		public void run() {
			mainClass.sndManager.setRate(this.i,this.r);
		}		
    }
	
    public class class_sound_set implements Runnable{
    	public int i;
    	public float r,v;
    	/**
    	 * The constructor takes volume before rate, and run passes them to setSound in that same
    	 * order.
    	 */
    	public class_sound_set(int i,int volume,int rate){
    		this.i = i;
    		this.r = rate / 1000.0f;
    		this.v = volume / 1000.0f;    		
    	}
		public void run() {
			mainClass.sndManager.setSound(this.i,this.v,this.r);
		}		
    }

	
	public void stopSound(int i){
		mainClass.mHandler.post(new class_sound_stop(i));
	}	
	
	public void soundRate(int i,int rate){
		mainClass.mHandler.post(new class_sound_rate(i,rate));
	}

	public void soundSet(int i,int volume,int rate){
		mainClass.mHandler.post(new class_sound_set(i,volume,rate));
	}
	
	public void stopAllSounds(){
	}
    
	/* ****************************************************************** */
	/* ACCELEROMETRE: 																					*/
	/* ****************************************************************** */
	public void startAcceleration(){
    	mainClass.mHandler.post(new Runnable()
	    {
	      public void run()
	      {
	    	  // The sensor flags are flipped on the handler thread, so start and stop calls take
	    	  // effect in the order they were posted.
	    	  mainClass.flagSendAcceleration = true;
	      }
	    });
	}
	
	public void stopAcceleration(){
    	mainClass.mHandler.post(new Runnable()
	    {
	      public void run()
	      {
	    	  mainClass.flagSendAcceleration = false;
	      }
	    });
	}
	
	public void startOrientation(){
    	mainClass.mHandler.post(new Runnable()
	    {
	      public void run()
	      {
	    	  mainClass.flagSendOrientation = true;
	      }
	    });
	}
	
	public void stopOrientation(){
    	mainClass.mHandler.post(new Runnable()
	    {
	      public void run()
	      {
	    	  mainClass.flagSendOrientation = false;
	      }
	    });
	}

	public void startShake(){
    	mainClass.mHandler.post(new Runnable()
	    {
	      public void run()
	      {
	    	  mainClass.flagSendShake = true;
	      }
	    });
	}
	
	public void stopShake(){
    	mainClass.mHandler.post(new Runnable()
	    {
	      public void run()
	      {
	    	  mainClass.flagSendShake = false;
	      }
	    });
	}
	
	public class Vibrate implements Runnable{
		public int t;		
		public Vibrate(int t){
			this.t = t;
		}
		public void run() {
			mainClass.sendVibrate(this.t);
		}
	}

    /**
     * Wraps the floats in a direct buffer of 4 bytes per float in native byte order, so 16 floats
     * take 64 bytes. Position is reset to 0 so a reader starts at the first value.
     */
    private FloatBuffer fBuffer(float[] m)
    {
     ByteBuffer byteBuf;
     FloatBuffer tmp;
     byteBuf = ByteBuffer.allocateDirect(m.length * 4);
     byteBuf.order(ByteOrder.nativeOrder());
     tmp = byteBuf.asFloatBuffer();
     tmp.put(m);
     tmp.position(0);
     m=null;
     return tmp;
     }
    
    /**
     * The buffer is sized for all of m but filled only with size values taken from offset. For
     * example, m of length 16 with offset 4 and size 8 gives 64 bytes with the first 8 floats set
     * and the rest zero.
     */
    private FloatBuffer fBufferOffset(float[] m,int offset, int size)
    {
     ByteBuffer byteBuf;
     FloatBuffer tmp;
     byteBuf = ByteBuffer.allocateDirect(m.length * 4);
     byteBuf.order(ByteOrder.nativeOrder());
     tmp = byteBuf.asFloatBuffer();
     tmp.put(m,offset,size);
     tmp.position(0);
     m=null;
     return tmp;
     }
    
    private void fBuffer2(FloatBuffer tmp,float[] m)
    {
     // Writing starts at the buffer's current position; every helper here leaves position at 0, so
     // writes normally start at the beginning.
     tmp.put(m);
     tmp.position(0);
     m=null;
     }
    private void fBuffer2Offset(FloatBuffer tmp,float[] m,int index,int count)
    {
     tmp.put(m,index,count);
     tmp.position(0);
     m=null;
     }

   /**
    * Divides each int by 1,000,000, so 1500000 becomes 1.5 and -250000 becomes -0.25; the int
    * range limits values to about ±2147. dest must hold offset + mat.length entries. When dest is
    * null it is sized to mat.length, which fits only offset 0.
    */
   private float[] intToFloatArray(float[] dest,int[] mat, int offset)
    {
    	if (dest==null) dest=new float[mat.length];
    	float r=1000000f;
  		for (int i=0,j=offset;i < mat.length;i++,j++)
  		{
  			dest[j]=mat[i]/r;
  		}
  		mat = null;
  		return dest;
  	}
   

   /* ****************************************************************** */
   /* FACEBOOK LOGIN: 													 	*/
   /* ****************************************************************** */
  public void requestFBLogin(){
  	// Posted to the handler, unlike the fb_ calls below, which run on the caller's thread.
  	mainClass.mHandler.post(new Runnable()
      {
        public void run()
        {
        	mainClass.requestFBLogin();
        }
      });
  }

    /* ****************************************************************** */
    /* FACEBOOK: 																					   */
    /* ****************************************************************** */
	public void fb_getMe(String fields){
		// Called directly on the caller's thread, with fields passed on unchanged.
		mainClass.fb_getMe(fields);
    }

	public void fb_getFriends(){
		mainClass.fb_getFriends();
    }
	
	public void fb_getLikes(){
		mainClass.fb_getLikes();
    }

    public void fb_sendFeedToWall(String desc,String link,String pic)
	{
	   	mainClass.fb_sendFeedToWall(desc,link,pic);
	}
    
    public void fb_sendRequestToFriend(String friendId,String link){
    	mainClass.fb_sendRequestToFriend(friendId,link);
    }
    
    public void fb_requestAutorization(){
    	mainClass.fb_requestAutorization();
    }
    
    public void fb_fblogout(){
    	mainClass.fb_fblogout();
    }

    /**
     * Returns Main's token unchanged, on the caller's thread.
     */
    public String fb_getAccessToken(){
    	return mainClass.fb_getAccessToken();
    }
    
    public void fb_sendAppNotification(String mFb_id){
    	mainClass.fb_sendAppNotification(mFb_id);
    }
};
