/*
 * Records one video for a form question with the legacy Camera API and MediaRecorder, or plays
 * back the existing file, and builds all of its views in code. onCreate reads the file name,
 * attachment and editable extras, and the surface callback then opens a camera and starts the
 * preview. startRecording runs on both record taps: the first writes to the target path, or to
 * temp.mp4 when the target exists, and the second stops, after which finishRecording moves
 * temp.mp4 over the target and shows its thumbnail. The result is RESULT_OK only once
 * recordingDone is set.
 */
package com.quavebex.encuestasV2;

import timber.log.Timber;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.AppComponents;

import com.quavebex.util.AnalyticsLogger;

import corp.msc.pro.R;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;

/**
 * The buttons drive mediaRecorder and mediaPlayer one at a time: recording hides the stop and
 * return buttons, and playback hides the record button.
 */
public class Video extends Activity {
    /**
     * These paths are static, so the values set by the latest onCreate are seen by every instance;
     * tempFilePath is mediaDir plus "temp.mp4", and videoFilePath is the file that playback reads
     * and finishRecording writes.
     */
    private static String videoFilePath;
    private static String tempFilePath;
    private static String mediaDir;
    private String logPrefix = "";

    /**
     * When true, the filename extra is taken as a full path and the record button is never added
     * to the layout, which leaves only stop and return.
     */
    private boolean mediaAttachment = false;
    private MediaRecorder mediaRecorder;    
    private MediaPlayer mediaPlayer;
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private RecordButton recordButton = null;
    private StopButton stopButton = null;
    private ReturnButton returnButton = null;
    /**
     * A new timer is created per recording or playback with a one-second period; onBackPressed,
     * onPause and the stop tap cancel recordTimer before stopRecording, which does not cancel it
     * itself.
     */
    Timer recordTimer;
    Timer playTimer;
    private TextView textoDuracion;
    /**
     * Both counters are package-visible and are reset to 0 when recording or playback starts,
     * before CounterTask or PlayerTask is scheduled with this activity.
     */
    int recordSeconds  = 0;
    int playbackSeconds  = 0;
    /**
     * True means the next togglePlayback call starts playback; it becomes false once playback
     * starts and true again on completion or on stop.
     */
    private boolean readyToPlay = true;
    /**
     * Only finishRecording sets this; the back, pause and return paths turn it into RESULT_OK and
     * otherwise send RESULT_CANCELED.
     */
    private boolean recordingDone = false;
    /**
     * Cover that holds the thumbnail and play icon over the preview; while it is visible,
     * surfaceChanged does not attach the preview display.
     */
    private RelativeLayout portadaLayout;
    AnalyticsLogger tracker;
    Bundle eventBundle;
    
    /**
     * Only request code 1 with RESULT_OK matters: it finalizes through finishRecording, and other
     * codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	Timber.d("resultCode: %s", resultCode);
        switch (requestCode) {
            case 1:
            {
                if (resultCode == RESULT_OK) {            		
	                finishRecording();
                }
            }
        }
    }
    
    @Override 
    public void onBackPressed() 
    {
    	appPedidos.currentMethod = "Video.onBackPressed()";
    	
    	// The result is fixed before any cleanup, so a recording finished earlier still reports
    	// RESULT_OK even if one in progress is discarded below.
    	int code = RESULT_CANCELED;
    	
    	if(recordingDone)
    	{
    		code = RESULT_OK;
    	}
    	
    	setResult(code);
    	
    	// Cancel recording if necesary
        if (mediaRecorder != null) 
        {
        	// Back press discards a recording in progress, unlike onPause, which keeps it; the
        	// timer is cancelled here because stopRecording is not used on this path.
        	recordTimer.cancel();
        	
        	appPedidos.currentMethod = "Video.cancelRecording()";
        	
        	try 
	        {
	            mediaRecorder.stop();
	            mediaRecorder.reset();
	            mediaRecorder.release();
	            mediaRecorder = null; 
	        } 
	        catch(final Exception ex)
	        { 
	        	// stop() can throw, for example when no data was recorded yet; the recorder is
	        	// still reset and released so that the next attempt starts fresh.
	        	Timber.e(ex);
	        	mediaRecorder.reset();
	            mediaRecorder.release();
	            mediaRecorder = null;
	            
				if (camera != null) {	            
		            camera.stopPreview(); 
		            camera.release();
		            camera = null;
		        }
			}
	 
	 		if (camera != null) {	            
	            camera.stopPreview(); 
	            camera.release();
	        }	
        
      	  	// If the new take went to temp.mp4, only temp.mp4 is deleted and the earlier video is
      	  	// kept; otherwise the take went straight to the target, so the target is deleted.
      	  	File lastVideo = new File(tempFilePath);
      	  	File actualVideo = new File(videoFilePath);
  	  		
      	  	if (lastVideo.exists()) 
      	  	{      		  		
  	  			lastVideo.delete();
  	  		} 
      	  	else if (actualVideo.exists()) 
      	  	{      			
      	  		actualVideo.delete();
       		}
        } 
    	
        // Cancel Playing if necesary
        if(mediaPlayer != null && mediaPlayer.isPlaying())
        {
        	mediaPlayer.stop();
        	mediaPlayer.release();
            mediaPlayer = null;
        }
    	
	    // Regresamos a la actividad anterior
        super.onBackPressed();	        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	logPrefix = "mscEncV2Video.";
    	
        appPedidos.currentMethod = logPrefix + "onCreate";

        // This must run before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        tracker = new AnalyticsLogger();

        Bundle params = getIntent().getExtras();

        // Obtenemos el directorio donde se redireccionará el archivo de video
        mediaDir = MediaType.Video.getValue();
        
        //Se crean los directorios 
        FileManager.createDirectories(new String[]{mediaDir});

        // Obtenemos path asociado al archivo
        tempFilePath = mediaDir + "temp.mp4";
        
        try
        {
        	// Any failure reading the extra, such as a null bundle, leaves mediaAttachment false.
        	mediaAttachment = params.getBoolean("mscPollMediaFileAttachment");
        }
        catch(final Exception ex)
        {
        	mediaAttachment = false;
        }
        
        // Attachments arrive as full paths, while other names are relative to mediaDir, e.g.
        // "5_2.mp4" becomes mediaDir + "5_2.mp4".
        if(mediaAttachment)
        {
        	videoFilePath = params.getString("mscPollVideoFilename");
        }
        else
        {
        	videoFilePath = mediaDir + params.getString("mscPollVideoFilename");	
        }
        
        // Bundle.getBoolean returns false for a missing key, so without the editable extra the
        // screen is read-only.
        boolean readOnly =  !params.getBoolean("mscPollMediaFileEditable");

        // Obtenemos el archivo de video
        File videoFile = new File(videoFilePath);

        RelativeLayout baseLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams baseLO = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        baseLayout.setLayoutParams(baseLO);
        baseLayout.setBackgroundColor(Color.WHITE);

        baseLO = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        baseLO.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);    
        RelativeLayout layoutInferior = new RelativeLayout(this);
        // The bottom bar holds the buttons; it is pinned to the bottom and tinted with the app
        // color.
        layoutInferior.setBackgroundColor(AppComponents.dialogs.getAppColor(this));
        layoutInferior.setLayoutParams(baseLO);
        
        // Creamos los componentes necesarios a desplegar
        RelativeLayout.LayoutParams margenes = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // RelativeLayout.LayoutParams.MATCH_PARENT is -1, the same value as RelativeLayout.TRUE,
        // so these addRule calls switch the rule on. The same params are shared by the preview and
        // the cover, so the cover sits exactly over the preview.
        margenes.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() 
        {
            @Override
			public void surfaceCreated(SurfaceHolder holder) 
            {
            	Timber.d("First surface created!");            
            }
            
            @Override
            @SuppressLint("NewApi")
			public void surfaceChanged(SurfaceHolder holder,int format,int width,int height) 
            {
            	Timber.d("SurfaceChanged!");
            	
            	// The camera is opened lazily on the first size change; if none can be opened, the
            	// activity ends with result -2.
            	if(camera == null)
            	{
            		boolean res = selectCamera();
            		
            		if(!res)
            		{
            			setResult(-2);
            			finish();
            			return;
            		}
            	}
            	
            	Camera.Parameters camSettings = camera.getParameters();
            
                List<Camera.Size> itemsVideo = camSettings.getSupportedPreviewSizes();
                
                try 
                {
                    // Takes the last entry of the supported preview size list; an empty list
                    // throws here and is caught, which leaves the preview size and focus mode
                    // unchanged.
                    Camera.Size vsize = itemsVideo.get(itemsVideo.size() - 1);
                
                    camSettings.setPreviewSize(vsize.width, vsize.height);
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) 
                    {
                        camSettings.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    }
                }
                catch (final Exception e) 
                {
                	Timber.e(e);
                }
                
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                
                camSettings.setRecordingHint(true);
                
                // The holder is kept for startRecording and for the later MediaPlayer.create
                // calls.
                surfaceHolder = holder;

                // When the cover is showing an existing video, the preview display is not
                // attached, although startPreview still runs below.
                if(portadaLayout.getVisibility() == View.GONE)
                {
	                try 
		            {                
		            	camera.setPreviewDisplay(surfaceHolder);
		            } 
		            catch(final Exception ex)
		            { 
		            	Timber.e(ex);            
		            }
                }
             
	            try
	            {
	            	camera.setParameters(camSettings);
	            }
	            catch(final Exception ex)
	            {
	            	Timber.e(ex);
	            }
	            
	            camera.startPreview();
            }
            
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) 
	        {
            	Timber.d("First surface destroyed!");
	            // Losing the surface mid-recording finalizes the take through stopRecording, which
	            // also calls finishRecording.
	            if(mediaRecorder != null)
	            {
	            	stopRecording();
	            }
            }
        });
        
        surfaceView.setTag(1);
        surfaceView.setLayoutParams(margenes);
        baseLayout.addView(surfaceView);

        // The cover starts hidden; the end of onCreate and finishRecording show it with the
        // thumbnail once a video file exists.
        portadaLayout = new RelativeLayout(this);
        portadaLayout.setLayoutParams(margenes);
        portadaLayout.setVisibility(View.GONE);
        portadaLayout.setGravity(Gravity.CENTER);

        ImageView playVideo = new ImageView(this);
        playVideo.setImageResource(R.drawable.play_video);
        playVideo.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {
            	eventBundle = new Bundle();
                eventBundle.putString("module_id", "dynamics_forms");
                eventBundle.putString("question_type", "video_question");

                tracker.logEvent(getApplicationContext(), "play", eventBundle);

            	// A true result means playback began, and the UI then swaps the cover and record
            	// button for the stop button until completion or stop.
            	if(togglePlayback(readyToPlay))
            	{
            		appPedidos.currentMethod = "Video.ivPlayVideo.onClick()";
            	
            	    stopButton.setVisibility(View.VISIBLE);
            		readyToPlay = false;

            		 // On completion the UI returns to the cover state and the player is released
            		 // and cleared, so the next play tap creates a new one.
            		 mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            	        {
            	            @Override
            	            public void onCompletion(MediaPlayer player)
            	            {
            	            	portadaLayout.setVisibility(View.VISIBLE);
       	                        recordButton.setVisibility(View.VISIBLE);
                                stopButton.setVisibility(View.GONE);
                                readyToPlay = true;
                                
                                mediaPlayer.reset();
                				mediaPlayer.release();
                				
                				mediaPlayer = null;
            	            } 
            	        });
            		
            		portadaLayout.setVisibility(View.GONE);
             	    recordButton.setVisibility(View.GONE);
            	}
            }
        });
        
        portadaLayout.addView(playVideo);
        baseLayout.addView(portadaLayout);

        RelativeLayout.LayoutParams lytContadorTiempo = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lytContadorTiempo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lytContadorTiempo.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.LayoutParams.MATCH_PARENT);
        lytContadorTiempo.topMargin = 10;
        lytContadorTiempo.rightMargin = 10;
        
        try 
        {
        	textoDuracion = new TextView(this);
        	
            textoDuracion.setLayoutParams(lytContadorTiempo);

            // surfaceHolder is still null here, because only surfaceChanged sets it. The player is
            // created to read the duration, e.g. 75500 ms gives 75 seconds and "01:15", and it
            // stays in mediaPlayer until togglePlayback replaces it. MediaPlayer.create returns
            // null on failure, and the resulting exception is caught.
            if (videoFile.exists()) 
            {
            	 mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.fromFile(videoFile), surfaceHolder);
                setTextoDuracion(mediaPlayer.getDuration()/1000);
            } 
            else 
            {
                setTextoDuracion(0);
            }
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
        }

        textoDuracion.setTextColor(Color.GRAY);
        textoDuracion.setTextSize(24);
        textoDuracion.setTypeface(null, Typeface.NORMAL);
        
        baseLayout.addView(textoDuracion);        
        RelativeLayout.LayoutParams lytRegresar = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lytRegresar.leftMargin = 40;
        lytRegresar.addRule(RelativeLayout.ALIGN_PARENT_LEFT, LayoutParams.MATCH_PARENT);
        returnButton = new ReturnButton(this);
        returnButton.setLayoutParams(lytRegresar);
        RelativeLayout.LayoutParams lytGrabar = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);        
        lytGrabar.addRule(RelativeLayout.CENTER_HORIZONTAL, LayoutParams.MATCH_PARENT);
        recordButton = new RecordButton(this);
        recordButton.setVisibility(readOnly?View.GONE:View.VISIBLE);        
        recordButton.setEnabled(!readOnly);
        recordButton.setClickable(!readOnly);
        recordButton.setLayoutParams(lytGrabar);
        RelativeLayout.LayoutParams lytStop = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lytStop.rightMargin = 40;
        lytStop.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, LayoutParams.MATCH_PARENT);
        stopButton = new StopButton(this);
        // Stop is shown only during playback, except for attachments, where it is visible from the
        // start.
        stopButton.setVisibility(View.GONE);
        stopButton.setLayoutParams(lytStop);
        
        if(mediaAttachment)
        {
        	stopButton.setVisibility(View.VISIBLE);
        	layoutInferior.addView(stopButton);
        	layoutInferior.addView(returnButton);	
        }
        else
        {
        	layoutInferior.addView(recordButton);
        	layoutInferior.addView(stopButton);
        	layoutInferior.addView(returnButton);
        }
        
        baseLayout.addView(layoutInferior);

        // Agregamos los componentes inferiores al layout principal
        
        setContentView(baseLayout);

        // An existing video opens in the cover state, with the grey record icon and a full-screen
        // thumbnail over the preview.
        if (videoFile.exists()) 
        {
        	returnButton.setVisibility(View.VISIBLE);
            recordButton.setImageResource(R.drawable.recgris);
            portadaLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), ThumbnailUtils.createVideoThumbnail(videoFile.getPath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND)));
            portadaLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() 
    {
    	// Releases any camera still held when the activity goes away.
    	super.onDestroy();
    	
    	if (camera != null) 
        {
            camera.release();
            camera = null;
        }
    }

    @Override
	public void onPause() 
	{
		appPedidos.currentMethod = "Video.onPause()";
		
		super.onPause();
		
		// Pausing keeps a recording in progress: stopRecording finalizes it through
		// finishRecording, so recordingDone is true and the result below is RESULT_OK.
		if (mediaRecorder != null) 
        {
			recordTimer.cancel();
			stopRecording();
        }
		
		if (mediaPlayer != null && mediaPlayer.isPlaying()) 
        {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
        }
		
		int code = RESULT_CANCELED;
    	
    	if(recordingDone)
    	{
    		code = RESULT_OK;
    	}
		
		setResult(code);
		// The activity always finishes on pause, so leaving the screen never resumes it.
		finish();	    
	} 

	private int getSensorOrientation() 
    {
		// The value 90 is used before API 21 and whenever the lookup fails, for example when the
		// camera list is empty.
		int rotation = 90;
        
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                CameraManager cManager = (CameraManager)getSystemService(CAMERA_SERVICE);
                // Reads the first camera id in the camera2 list, which need not be the camera that
                // selectCamera opened.
                String cameraId = cManager.getCameraIdList()[0];
                CameraCharacteristics characteristics = cManager.getCameraCharacteristics(cameraId);
                rotation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return rotation;
    }

	@SuppressLint("NewApi") private boolean selectCamera() 
    {
    	appPedidos.currentMethod = "Video.seleccionarCamara()";
    	
    	// Any held camera is released first so that a camera can be opened again below.
    	if (camera != null) 
    	{
            camera.release();
            camera = null;
        }
	    
    	int currentapiVersion = android.os.Build.VERSION.SDK_INT;
    	
    	Camera.CameraInfo info = new Camera.CameraInfo();
    	int cantCamaras = Camera.getNumberOfCameras();
    	boolean camaraEncontrada = false;
    	
    	// Opens the first back-facing camera that succeeds; a camera that throws on open is logged
    	// and the scan goes on.
    	for(int cont = 0; cont < cantCamaras; cont++)
    	{
    		Camera.getCameraInfo(cont, info);
    		
    		if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
    		{
	        	try
	        	{
	        		camera = Camera.open(cont);
	        		camaraEncontrada = true;
	        		break;
	        	}
	        	catch(RuntimeException exception)
	        	{
	        		Timber.e(exception);
	        	}	        
    		}
    	}
    	
    	// Falls back to Camera.open(), which returns null when there is no back-facing camera;
    	// that null makes reconnect below throw, which is caught as RuntimeException, so the
    	// method returns false.
    	if(!camaraEncontrada)
    	{
    		try
    		{
    			camera = Camera.open();
    		}
    		catch(RuntimeException exception)
    		{
    			Timber.e(exception);
    			return false;
    		}
    	}

		try 
		{
			// reconnect re-acquires the camera for this process, and the display orientation comes
			// from getSensorOrientation, which is 90 by default.
			camera.reconnect();
			
			camera.setDisplayOrientation(getSensorOrientation());
	    	
	    	return true;
		} 
		catch (IOException|RuntimeException e) 
		{
			return false;
		}
    }

    private void stopPlaying() 
    {
    	appPedidos.currentMethod = "Video.stopPlaying()";
        
    	// Releases the player without calling stop(); release also ends playback.
    	if(mediaPlayer != null)
		{
    		mediaPlayer.release();
            mediaPlayer = null;
		}
     }

    final void stopRecording() 
    {
    	appPedidos.currentMethod = "Video.stopRecording()";
    	
        // On success the recorder and the camera are both freed and nulled, so the next
        // startRecording opens a fresh camera.
        try 
        {
            mediaRecorder.stop();
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null; 
            
            if(camera != null)
            {
	            camera.stopPreview(); 
	            camera.release();
	            camera = null;
            }
        } 
        catch(final Exception ex)
        { 
        	// stop() can throw when too little was recorded; only temp.mp4 is deleted on this
        	// path, so a take written straight to the target path is left in place.
        	Timber.e(ex);
        	mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            
			if (camera != null) {	            
	            camera.stopPreview(); 
	            camera.release();
	            camera = null;
	        }
	        new File(tempFilePath).delete();
		}
        
        // finishRecording runs on both paths, so recordingDone becomes true and the UI shows the
        // target's thumbnail even after a failed stop.
        finishRecording();
    }
    
    private Boolean togglePlayback(boolean start) 
    {
    	Boolean resp = false;
        
    	appPedidos.currentMethod = "Video.onPlay()";

        // On the start path, the player is recreated from the file each time, releasing any old
        // one. PlayerTask is then scheduled every second from now, with the duration in whole
        // seconds.
        if(start) 
        {
        	appPedidos.currentMethod = "Video.startPlaying()";

            File videoFile = new File(videoFilePath);

            if (videoFile.exists()) 
            {
            	if (mediaPlayer != null)
            	{
            		mediaPlayer.release();
            	}
            	mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.fromFile(videoFile), surfaceHolder);
            }
            
            playbackSeconds = 0;

            mediaPlayer.start();

            int duration = mediaPlayer.getDuration()/1000;
            
            playTimer = new Timer();
            
            playTimer.scheduleAtFixedRate(new PlayerTask(this, duration), 0, 1000);
            resp = true;
        } 
        else 
        {
        	// On the stop path, the player is released and false is returned, which callers read
        	// as playback stopped.
        	appPedidos.currentMethod = "Video.stopPlaying()";

            if(mediaPlayer != null) 
            {
            	mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        
        return resp;
    }   

    /**
     * Leaves the screen with the same result rule as back press; the record tap hides this button
     * until finishRecording shows it again.
     */
    class ReturnButton extends ImageView 
    {
        OnClickListener clicker = new OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	eventBundle = new Bundle();
                eventBundle.putString("module_id", "dynamics_forms");
                eventBundle.putString("question_type", "video_question");

                tracker.logEvent(getApplicationContext(), "back", eventBundle);
                
            	appPedidos.currentMethod = "Video.returnButton.onClick()";
            	
            	if(mediaPlayer != null && mediaPlayer.isPlaying())
            	{
            		stopPlaying();
            	}
            	
            	if(camera != null)
            	{
            		camera.release();
            	}
            	
            	int code = RESULT_CANCELED;
            	
            	if(recordingDone)
            	{
            		code = RESULT_OK;
            	}
            	            	
            	setResult(code);
            	
            	finish();
            }
          };

        public ReturnButton(Context ctx) 
        {
            super(ctx);
            setImageResource(R.drawable.retornar);
            setOnClickListener(clicker);
        }
    }
    
    /**
     * Stops playback: togglePlayback(readyToPlay) with readyToPlay false releases the player and
     * returns false, which triggers the reset below. When readyToPlay is still true, as when
     * attachments show this button from the start, the call starts playback instead and returns
     * true, so none of the reset runs.
     */
    class StopButton extends ImageView 
    {
        OnClickListener clicker = new OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	eventBundle = new Bundle();
                eventBundle.putString("module_id", "dynamics_forms");
                eventBundle.putString("question_type", "video_question");

                tracker.logEvent(getApplicationContext(), "stop", eventBundle);

            	appPedidos.currentMethod = "Video.PlayButton.onClick()";
            	
            	if(!togglePlayback(readyToPlay))
        		{
            	    portadaLayout.setVisibility(View.VISIBLE);
       	         	recordButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.GONE);
        		    readyToPlay = true;

        		    playTimer.cancel();

        		    // A fresh player is built only to refresh the duration text; stopPlaying then
        		    // releases it and leaves mediaPlayer null.
        		    File videoFile = new File(videoFilePath);

                    if (videoFile.exists())
                    {
                        mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.fromFile(videoFile), surfaceHolder);
                    }

                    setTextoDuracion(mediaPlayer.getDuration()/1000);

        		    stopPlaying();
        		}
            }
          };

        public StopButton(Context ctx) 
        {
            super(ctx);
            setImageResource(R.drawable.stop);
            setOnClickListener(clicker);
        }
    }
    
    /**
     * The first tap starts a take, and the next tap stops it through the early branch of
     * startRecording; stop and return stay hidden in between.
     */
    class RecordButton extends ImageView 
    {
        OnClickListener clicker = new OnClickListener() 
        {
            @Override
            public void onClick(final View view) 
            {            	    
            	appPedidos.currentMethod = "Video.RecordButton.onClick()";
            	
            	RecordButton.this.setImageResource(R.drawable.recred);
            	stopButton.setVisibility(View.GONE);
            	returnButton.setVisibility(View.GONE);

            	appPedidos.currentMethod = logPrefix + "onRecord";

                // We check to see if a media file with the given filename already exists.
				String playFileName = videoFilePath;
				File file = new File(playFileName);

				// An existing video is not replaced until the new take finishes: the take goes to
				// temp.mp4, and finishRecording renames it over the target.
				if( file.exists() )
                    startRecording(tempFilePath);
                else
					startRecording(videoFilePath);

                // Disables the button for 2000 ms, so the stop tap cannot come within two seconds
                // of the start tap.
                view.setEnabled(false);
                
                new Handler().postDelayed(new Runnable()
                {
					@Override
					public void run()
					{
						view.setEnabled(true);
					}
				}, 2000);
            }
          };

        public RecordButton(Context ctx) 
        {
            super(ctx);
            setImageResource(R.drawable.recgris);
            setOnClickListener(clicker);
        }
    }
    
    @SuppressLint({"InlinedApi", "NewApi"})
	private void startRecording(String file) 
    {
        appPedidos.currentMethod = "Video.startRecording()";
        
        // A running recorder means this call is the stop tap: it logs the event, cancels the timer
        // and finalizes through stopRecording.
        if(mediaRecorder != null)
        {
			eventBundle = new Bundle();
            eventBundle.putString("module_id", "dynamics_forms");
            eventBundle.putString("question_type", "video_question");

            tracker.logEvent(getApplicationContext(), "stop_recording", eventBundle);

        	recordTimer.cancel();
        	
            stopRecording();
            
            return;
        }
        
		eventBundle = new Bundle();
		eventBundle.putString("module_id", "dynamics_forms");
		eventBundle.putString("question_type", "video_question");

		tracker.logEvent(getApplicationContext(), "start_recording", eventBundle);

        recordSeconds = 0;
        
        // Opens a camera afresh for the recorder and releases the preview camera held since
        // surfaceChanged.
        selectCamera();

        portadaLayout.setVisibility(View.GONE);
        mediaRecorder = new MediaRecorder();
        
        try 
        {
			camera.reconnect();
		} 
        catch (IOException e) 
		{
			Timber.e(e);
		}
        
        // The camera must be unlocked before MediaRecorder.setCamera so that the recorder can use
        // it; lock followed by unlock leaves it unlocked either way.
        camera.lock();
        camera.unlock();
        
        mediaRecorder.setCamera(camera);
        // MediaRecorder needs this order: sources first, then the output format, then the encoders
        // and output file, with prepare only after all of them.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // Sets the video track to 240000 bits per second.
        mediaRecorder.setVideoEncodingBitRate(240000);

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

		// Writes rotation metadata for players, taken from the same sensor orientation used for
		// the preview.
		mediaRecorder.setOrientationHint(getSensorOrientation());

        currentapiVersion = android.os.Build.VERSION.SDK_INT;

		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        
        mediaRecorder.setOutputFile(file); 
        // surfaceHolder must already be set by surfaceChanged, since the preview is shown on it
        // while recording.
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());           
        
        try 
        { 
        	mediaRecorder.prepare();
            mediaRecorder.start();

            recordTimer = new Timer();
            // The timer starts only after start() succeeds, ticking every 1000 ms from now.
            recordTimer.scheduleAtFixedRate(new CounterTask(this), 0, 1000);
        } 
        catch (Exception ex) 
        { 
        	// On failure the recorder is released and the camera is locked back to this process;
        	// stop and return stay hidden and the icon stays red.
        	Timber.e(ex);
        	mediaRecorder.reset();
        	mediaRecorder.release();
        	mediaRecorder = null;
        	camera.lock();
        }
    }
    
    /**
     * Runs after the recorder stops, or from onActivityResult. If temp.mp4 exists, the target is
     * deleted and temp.mp4 is renamed onto it, e.g. when re-recording over mediaDir/5_2.mp4; a
     * take written straight to the target needs no rename.
     */
    public void finishRecording()
    { 
		appPedidos.currentMethod = "Video.finTimeGrabacion()";
		
		//rename recording file
		File recording =  new File(tempFilePath);
		File destination = new File(videoFilePath);
		
		if (recording.exists()) 
		{ 
			destination.delete(); 
			recording.renameTo(destination);
			
			Timber.d("RENOMBRADO");
		}
		
		returnButton.setVisibility(View.VISIBLE);
		recordButton.setImageResource(R.drawable.recgris);
		// The cover is rebuilt from the target path, so it shows a thumbnail of whatever file now
		// sits there.
		portadaLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), ThumbnailUtils.createVideoThumbnail(destination.getPath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND)));
		portadaLayout.setVisibility(View.VISIBLE);
		
		recordingDone = true;
    }
    
    /**
     * Takes whole seconds: minutes are initValue/60 and seconds are initValue%60, so 125 gives
     * "02:05"; the intermediate product with 1000 overflows int above 2147483.
     */
    void setTextoDuracion(int initValue)
    {
    	appPedidos.currentMethod = "Video.setTextoDuracion()";
    	
    	int minutos = (initValue * 1000) / 60000;
    	int segundos = (initValue * 1000) / 1000 % 60;
    	
    	textoDuracion.setText(String.format("%02d", minutos) + ":" + String.format("%02d", segundos));
    }  
}
