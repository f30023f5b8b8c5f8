/*
 * Shows a camera's live video on a SurfaceView, either by pulling MJPEG or single JPEG images over
 * HTTP on a background MjpegViewThread or by handing an RTSP URL to native methods. setConnection
 * chooses the camera and whether its external URL is used, decides RTSP by the URL scheme, and
 * calls restartPlayback; stopPlayback ends whichever path is running. The surface callbacks set
 * surfaceDone, which the thread waits on before drawing, and record the display size that destRect
 * uses to fit each frame. The latest frame is kept in the camera's lastBitmap so surfaceCreated
 * can repaint it, and status messages go to the parent VideoFrame.
 */
package com.landero.videodoorbellandroid;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {

	private final static String TAG = "MjpegView";

    /**
     * Set true in surfaceCreated and false in surfaceDestroyed; volatile because MjpegViewThread
     * polls it from its own thread.
     */
    private volatile boolean surfaceDone = false;
    private MjpegViewThread thread;
    private VideoFrame parent;
	private SurfaceHolder holder;
    /**
     * Chooses getExtUrl over getUrl for the current camera; when true and curServer is known,
     * {ExtIP} in that URL is replaced by curServer's ipAddress.
     */
    private boolean useExtern = false;
    /**
     * Drawing-area size used by destRect, taken from getWidth/getHeight in setConnection and
     * updated in surfaceChanged.
     */
    private int dispWidth;
    private int dispHeight;
	private ServerInfo curServer = null;
    private boolean isRtsp = false;
    /**
     * Handle returned by newRtspConnection; 0 means no RTSP session, which playbackActive and
     * restartPlayback test.
     */
    private long rtspConnection = 0L;
    /**
     * Native RTSP entry points; the view passes itself as mjv when a connection is created.
     */
    public native long newRtspConnection( String rtspUrl, String rtspUser, String rtspPassword, Object mjv);
    public native long startRtspPlaying( long conId );
    public native long stopRtspPlaying( long conId );
	
	public MjpegView(Context context) {
		super(context);
		init();
	}

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MjpegView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Registers this view for surface callbacks, so surfaceCreated, surfaceChanged and
	 * surfaceDestroyed drive surfaceDone and the display size.
	 */
	private void init() {
		holder = getHolder();
		holder.addCallback(this);
		setFocusable(true);
	}

	
	public void setParent( VideoFrame parent ) {
		this.parent = parent;
	}
	
	/**
	 * Set by getInputStream: true when the server answered with a single image/jpeg, so run()
	 * reconnects after each frame to fetch the next; false for a multipart stream.
	 */
	private boolean hasSingleImage = false;
	private SipConfigurationCamera cameraConf = null;
	
	/**
	 * Only a different camera object (compared by reference) or a changed extUrl flag stops
	 * playback and stores new settings, including curServer; a repeated call with the same pair
	 * keeps everything and just clears the surface and restarts if nothing is running.
	 */
	public synchronized void setConnection( SipConfigurationCamera cam, boolean extUrl, ServerInfo curServer ) {
		Log.i( TAG, "setConnection " + cam );
        if( cam != cameraConf || useExtern != extUrl ) {
            stopPlayback();
            cameraConf = cam;
        	useExtern = extUrl;
			this.curServer = curServer;
            dispWidth = getWidth();
            dispHeight = getHeight();
        }

        // If an earlier thread has not yet exited after stopRunning, nothing is restarted here.
        if( thread != null && thread.isAlive() ) {
        	Log.i( TAG, "Thread still running???" );
        } else {
        	Canvas c = holder.lockCanvas();
        	if( c != null ) {
        		c.drawColor( Color.WHITE );
        		holder.unlockCanvasAndPost(c);
        	}
            if( cam != null ) {
            	String url = extUrl?cam.getExtUrl():cam.getUrl();
            	isRtsp = url.substring(0,5).equalsIgnoreCase( "rtsp:" );
                restartPlayback();
            }
        }
	}

	/**
	 * Only signals the MJPEG thread to stop and does not wait, so that thread may still finish a
	 * frame or close its connection after this returns.
	 */
	public void stopPlayback() {
        if( thread != null ) {
            thread.stopRunning();
            thread = null;
        }
        if( rtspConnection != 0L ) {
            stopRtspPlaying( rtspConnection );
            rtspConnection = 0L;
        }
	}

	public boolean playbackActive() {
        if( isRtsp ) {
            if( rtspConnection == 0L ) {
                return false;
            }
        } else {
            if( thread == null || !thread.isAlive() ) {
                return false;
            }
        }
        return true;
    }
	
	/**
	 * No-op without a camera or when the matching path is already running; RTSP passes null
	 * credentials as empty strings, MJPEG starts a fresh thread for cameraConf.
	 */
	public void restartPlayback() {
        if( cameraConf == null ) {
            return;
        }
        if( isRtsp ) {
            if( rtspConnection == 0L ) {
                Log.i(TAG, "restartPlayback " + cameraConf);
                parent.showMessage(R.string.video_connecting, false);
                String url = useExtern ? cameraConf.getExtUrl() : cameraConf.getUrl();
				if( useExtern && curServer != null )
					url = url.replace( "{ExtIP}", curServer.ipAddress );
                String user = cameraConf.getUser();
                String password = cameraConf.getPassword();
                if (user == null)
                    user = "";
                if (password == null)
                    password = "";
                rtspConnection = newRtspConnection(url, user, password, this);
                startRtspPlaying(rtspConnection);
            } else {
                Log.i( TAG, "restartPlayback ignored because RTSP connection is active" );
            }
        } else {
			if( thread != null && thread.isAlive() ) {
				Log.i( TAG, "restartPlayback ignored because Thread is running" );
			} else {
				Log.i(TAG, "restartPlayback " + cameraConf);
				thread = new MjpegViewThread(cameraConf);
				thread.start();
			}
        }
	}

    /**
     * Allocates an ARGB_8888 bitmap of the requested size and stores it as the camera's
     * lastBitmap, so surfaceCreated can redraw it, before returning it.
     */
    public Bitmap createRtspBitmap( int width, int height ) {
        Log.i( TAG, "Create new Bitmap " + width + "x" + height );
        cameraConf.lastBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
        return cameraConf.lastBitmap;
    }

    /**
     * Stretches lastBitmap over the whole canvas, unlike the MJPEG path which letterboxes through
     * destRect, then clears any status message.
     */
    public void updateRtspBitmap() {
        Canvas canvas = holder.lockCanvas();
        if( canvas != null) {
            Rect dest = new Rect( 0, 0, canvas.getWidth(), canvas.getHeight() );
            Paint p = new Paint();
            canvas.drawColor( Color.WHITE );
            canvas.drawBitmap( cameraConf.lastBitmap, null, dest, p);
            holder.unlockCanvasAndPost(canvas);
        }
        parent.showMessage(null, false);
    }

    /**
     * Maps code 1 to no connection, 2 to no access, 3 to an illegal stream and any other code to
     * connection lost; every case resets rtspConnection to 0 so playbackActive reports false and
     * restartPlayback can reconnect.
     */
    @SuppressWarnings("unused")
    public void setRtspError( int errCode ) {
        switch( errCode ) {
            default:
                parent.showMessage(R.string.video_connection_lost, true);
                break;
            case 1:
                parent.showMessage(R.string.video_no_connection, true);
                break;
            case 2:
                parent.showMessage(R.string.video_no_access, true);
                break;
            case 3:
                parent.showMessage(R.string.video_illegal, true);
                break;
        }
        rtspConnection = 0L;
    }

    /**
     * Runs one HTTP video session for a camera: connects, waits for the surface, reads and draws
     * frames until stopRunning, an error or surface loss clears keepRunning, then closes the
     * stream and client.
     */
    public class MjpegViewThread extends Thread {

        /**
         * Volatile because stopRunning clears it from another thread.
         */
        private volatile boolean keepRunning = true;
		private SipConfigurationCamera camera = null;
		private MjpegInputStream dataInput = null;
		/**
		 * Replaced on every getInputStream call; run() shuts down whichever client it holds at the
		 * end.
		 */
		private DefaultHttpClient httpClient = null;
		
		public MjpegViewThread( SipConfigurationCamera camera ) {
			this.camera = camera;
		}
		
        public void run() {
            parent.showMessage(R.string.video_connecting, false);
            dataInput = getInputStream();
            // getInputStream has already shown the error message and shut its client down.
            if( dataInput == null ) {
                return;
            }
			Paint p = new Paint();
			// Polls every 100 ms until the surface exists so no frame is read before there is
			// something to draw on; stopRunning also ends the wait.
			while( !surfaceDone && keepRunning ) {
				try {
					Thread.sleep( 100 );
				} catch( InterruptedException e ) {
				}
			}
			while (keepRunning) {
			    if( surfaceDone) {
				    try {
					    Bitmap bm = dataInput.readMjpegFrame();
                        if( bm != null ) {
                            Rect dest = destRect( bm.getWidth(), bm.getHeight() );
                            // Rechecked after the blocking read so a stop requested meanwhile does
                            // not draw onto a surface being torn down.
                            if( keepRunning ) {
                                Canvas c = holder.lockCanvas();
                                if(c != null) {
                                    c.drawColor( Color.WHITE );
                                    c.drawBitmap(bm, null, dest, p);
                                    holder.unlockCanvasAndPost(c);
                                }
                            }
							// The previous frame is recycled only after the new one is drawn;
							// lastBitmap is what surfaceCreated repaints when the surface comes
							// back.
							if( camera.lastBitmap != null )
								camera.lastBitmap.recycle();
							camera.lastBitmap = bm;
							if( keepRunning ) {
                                parent.showMessage(null, false);
                                // A single-image server sends one JPEG per request, so the
                                // connection is closed and reopened after each frame with a 100 ms
                                // pause, giving fewer than ten frames a second.
                                if( hasSingleImage ) {
                                    dataInput.close();
                                    httpClient.getConnectionManager().shutdown();
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                    }
                                    dataInput = getInputStream();
                                    // Reconnect failed; the error message is already shown
                                    if( dataInput == null ) {
                                        keepRunning = false;
                                    }
                                }
							}
						} else {
                            // A null frame from readMjpegFrame is treated as an invalid stream and
                            // ends the session.
                            MjpegView.this.parent.showMessage(R.string.video_illegal, true);
                            keepRunning = false;
                        }
				    } catch (IOException e) {
					    Log.d( TAG, "Connection lost: "+e.toString() );
                        MjpegView.this.parent.showMessage(R.string.video_connection_lost, true);
                        keepRunning = false;
				    }
                } else {
				    // The surface went away during the session, so the loop ends instead of
				    // reading frames that cannot be shown.
				    keepRunning = false;
                }
			}
            // Reached on every exit from the loop; any exception while closing is only logged.
            try {
                dataInput.close();
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                Log.w(TAG, "Error closing input in MjpegViewThread.run() " + e.getMessage());
            }
        }

        public void stopRunning() {
			keepRunning = false;
		}

        /**
         * Builds a new client with a 5 s connect and 15 s read timeout, requests the camera URL
         * with optional credentials, and returns a frame reader only for a 200 response whose
         * Content-Type is multipart/x-mixed-replace or image/jpeg; every other outcome shows a
         * message, shuts the client down and returns null.
         */
        private MjpegInputStream getInputStream() {
        	HttpParams httpParams = new BasicHttpParams();
    		HttpConnectionParams.setConnectionTimeout( httpParams, 5000 );
    		HttpConnectionParams.setSoTimeout( httpParams, 15000 );
    		httpClient = new DefaultHttpClient(httpParams);
    	    try {
				
				String cur = useExtern?camera.getExtUrl():camera.getUrl();
				if( useExtern && curServer != null )
					cur = cur.replace( "{ExtIP}", curServer.ipAddress );
				URI mURI = URI.create(cur);
				
	    	    if( camera.hasAuthentication() ) {
	    	    	Credentials creds = new UsernamePasswordCredentials( camera.getUser(), camera.getPassword() );
	    	    	// Credentials are scoped to the URL's host and port for any auth scheme;
	    	    	// getPort yields -1 when the URL has no explicit port.
	    	    	AuthScope scope = new AuthScope( mURI.getHost(), mURI.getPort(), AuthScope.ANY_SCHEME );
	    	    	httpClient.getCredentialsProvider().setCredentials( scope, creds);
	    	    }
	    	    
	    	    
    	        Log.d(TAG, "Sending http request " + mURI);
                HttpResponse res = httpClient.execute(new HttpGet(mURI));

                Log.d(TAG, "Http Request finished, status = " + res.getStatusLine().getStatusCode());
				// 401 is reported as no access, separately from other non-200 statuses.
				if( res.getStatusLine().getStatusCode() == 401 ) {
					parent.showMessage(R.string.video_no_access, true);
					httpClient.getConnectionManager().shutdown();
					return null;
				}
				if( res.getStatusLine().getStatusCode() != 200 ) {
					parent.showMessage(R.string.video_no_connection, true);
					httpClient.getConnectionManager().shutdown();
					return null;
				}
                // The first Content-Type header matching either prefix decides the mode; e.g.
                // "multipart/x-mixed-replace; boundary=x" gives a continuous stream.
                for( Header h : res.getHeaders("Content-Type")) {
                    if( h.getValue().startsWith("multipart/x-mixed-replace") ) {
                        hasSingleImage = false;
                        return new MjpegInputStream(res.getEntity().getContent());
                    } else if( h.getValue().startsWith("image/jpeg") ) {
                        hasSingleImage = true;
                        return new MjpegInputStream(res.getEntity().getContent());
                    }
                }
                parent.showMessage(R.string.video_illegal, true);
			} catch( Exception e ) {
				Log.d( TAG, "Request failed: "+ e.toString() );
				parent.showMessage(R.string.video_no_connection, true);
			}
			httpClient.getConnectionManager().shutdown();
        	return null;
        }
	}
	
	@SuppressWarnings("unused")
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i( TAG, "surfaceChanged " + holder );
		// Keeps the holder passed in and the new size so later frames are fitted to it.
		this.holder = holder;
		dispWidth = width;
		dispHeight = height;
	}
	
	@SuppressWarnings("unused")
    public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i( TAG, "surfaceDestroyed " + holder );
        // Clearing surfaceDone makes a running thread leave its loop, and stopPlayback also ends
        // RTSP, so neither draws on a destroyed surface.
        surfaceDone = false;
        stopPlayback();
	}

    @SuppressWarnings("unused")
    public void surfaceCreated(SurfaceHolder holder) {
		Log.i( TAG, "surfaceCreated " + holder );
        surfaceDone = true;
		// Repaints white and then the last frame at once so the view is not blank until the next
		// frame arrives.
		Canvas c = holder.lockCanvas();
		c.drawColor( Color.WHITE );
		if( cameraConf != null && cameraConf.lastBitmap != null ) {
			Rect dest = destRect( cameraConf.lastBitmap.getWidth(), cameraConf.lastBitmap.getHeight() );
			Paint p = new Paint();
			c.drawBitmap( cameraConf.lastBitmap, null, dest, p );
		}
		holder.unlockCanvasAndPost(c);
	}

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        } else {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = width * 3 / 4;
            setMeasuredDimension( width, height );
        }
    }
	
	// Fits the bitmap into the display keeping its aspect ratio, centered
	private Rect destRect( int bmw, int bmh ) {
		// E.g. a 640x480 frame on a 1000x600 display: aspect 1.333, full width would need height
		// 750, too tall, so height becomes 600 and width 800, offsets x 100 and y 0, giving
		// Rect(100, 0, 900, 600).
		float aspect = (float) bmw / bmh;
		int tempx = dispWidth;
		int tempy = (int) (dispWidth / aspect);
		if( tempy > dispHeight ) {
			tempx = (int) (dispHeight * aspect);
			tempy = dispHeight;
		}
		int xoff = dispWidth / 2 - tempx / 2;
		int yoff = dispHeight / 2 - tempy / 2;
		return new Rect( xoff, yoff, tempx+xoff, tempy+yoff );
	}
}
