/*
 * Runs a camera screen on which a phone user marks an approach corridor for a delivery drone, then
 * follows a spot in the camera image and reports its offset from that corridor to a backend.
 * Rotation-vector events yield a damped heading and an inclination, and each YUV frame is scanned
 * for the sample with the highest U minus V value. A 20 ms worker loop combines both with the
 * saved corridor into a box position, deviations in degrees and a status. A one-second timer sends
 * status and deviations and polls the drone status, whose changes open dialogs; the available
 * status leads through dialogs that turn on an image classifier, whose free_sky result enables the
 * button that sets the corridor. Setting it captures one frame as a JPEG, and confirming that
 * frame uploads it, sends the corridor with location and pressure, and starts a timer that draws
 * the box or a turn arrow; onPause stops all these threads and timers and onResume starts them
 * again.
 */
package com.example.orbitaldeliverydemo;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own sensor listener, and most of its state lives in plain fields that the UI
 * thread, the camera callbacks, two timers, the Task loop and the classifier thread read and
 * write; the lock object is used only around runClassifier and the classify step.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * Preview and ImageReader size in pixels; openCamera replaces these defaults with the camera's
     * first SurfaceTexture output size before any buffers are created.
     */
    private int imageW = 1000;
    private int imageH = 1000;
    /**
     * imageW divided by imageH once openCamera has run; it stretches screen-width distances to the
     * taller preview, e.g. a 1920 by 1080 preview gives 1.778.
     */
    double aspectRatio = 1.33; 
    private TextureView textureView;
    private TextView textView;
    private Button btnOK;
    Paint myPaint = new Paint();
    private SurfaceView surfaceView;
    private SurfaceHolder mHolder;
    private ImageReader mImageReader;
    /**
     * Current overlay color: green when the corridor button may be used or the spot is recognized,
     * red otherwise.
     */
    private int color = Color.rgb(33, 180, 34);
    private SurfaceHolder holder;
    private Canvas canvas;
    /**
     * Overlay box center in screen pixels, [0] horizontal and [1] vertical; both start at width /
     * 2, so the box sits centered in the top width-by-width square until a corridor moves it.
     */
    private int[] center = new int[2];

    private SensorManager sensorManager;
    /**
     * Accelerometer and gravity events both copy into this array, so it holds whichever of the two
     * arrived last.
     */
    private final float[] accelerometerReading = new float[3];
    private final float[] magnetometerReading = new float[3];

    public static final String myPreference = "mypref"; // sharedPreferences identifier

    /**
     * True while a corridor is set: frames are scanned for the spot, the box follows the corridor
     * and real deviations are sent. saveCorData toggles it.
     */
    private boolean mode = false;
    /**
     * Smoothed heading in degrees, 0 to 359, written by onSensorChanged; kompOld keeps the
     * previous smoothed value for the next damping step.
     */
    private int kompass = 0;
    private int kompOld = 0;
    private int inclination = 0;
    /**
     * Heading and inclination captured when the corridor was set; saveCorData and onPause reset
     * both to 0.
     */
    private int corrKomp = 0;
    private int corrInc = 0;
    private int orientationX = 0;
    /**
     * Latest barometer value, 1013 until a pressure event arrives; it is sent with the corridor
     * data.
     */
    private float pressure = 1013;
    /**
     * Only ever set to denied, when the location permission is refused.
     */
    private String city = "none";

    /**
     * Updated by each location result and by getLastLocation and sent with the corridor data;
     * altitude is filled only when a fix carries one.
     */
    double latitude = 0;
    double longitude = 0;
    double altitude = 0;

    /**
     * Keeps the Task loop going; onPause clears it, and onResume starts a new loop only when it is
     * false.
     */
    private boolean running = false;

    /**
     * Opens the camera once the preview surface exists. Returning false from
     * onSurfaceTextureDestroyed tells the TextureView not to release the SurfaceTexture itself.
     */
    TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };


    private String cameraId;
    /**
     * JPEG of the first frame captured after a corridor is set; showUIflow4 displays it and
     * sendJPGtobackendTask uploads it, so both need it filled first.
     */
    byte[] jpegImage = null;

    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    private String mStatus = "unknown"; //can be unknown, connected, defined or recognized
    /**
     * Last status sent; updateBackend sends mStatus only when it differs from this value.
     */
    private String mStatusOld = "unknown";
    private String dStatus = "unknown"; //defines drone status
    private String APIkey = ""; //is obtained from user via a dialog
    private String backendURL = "https://backend.example/"; // setting "backendURL" in mypref
    private SharedPreferences sharedPreferences;
    /**
     * True while the API key dialog is open.
     */
    boolean APIkeyshown = false;

    /**
     * Set in onOpened and cleared in onPause; createCameraPreview, updatePreview and classifyFrame
     * depend on it.
     */
    private CameraDevice cameraDevice;
    /**
     * Built once per session with the preview and ImageReader surfaces as targets; updatePreview
     * adds exposure and fps settings before starting the repeating request.
     */
    private CaptureRequest.Builder captureRequestBuilder;
    private CameraCaptureSession cameraCaptureSessions;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private Size imageDimension;
    private static final String TAG = "orbitaldelivery";
    private static final int REQUEST_CAMERA_PERMISSION = 200;
    /**
     * Screen width in pixels from the display metrics; nearly all overlay geometry, heights
     * included, is scaled from it.
     */
    private int width;

    /* auxiliaries for image processing */
    private int brightPos = 0;
    /**
     * Spot position on the overlay in pixels: brightX comes from the image column and brightY from
     * the image row, and drawRect uses brightY as x and brightX as y.
     */
    private float brightX = 0;
    private float brightY = 0;
    private int format = 0;
    /**
     * 99 marks no valid deviation: it is the start value, is set again when recognition fails or
     * the corridor ends, and is what updateBackend sends while no corridor is set.
     */
    private float devX = 99;
    private float devY = 99;
    /**
     * Highest U minus V score of the last scanned frame and the average over a sparse sample of
     * it; a score above 100 sets recognized.
     */
    int brightest = 0;
    int average = 0;
    boolean recognized = false;

    /* auxiliaries for fps and compensation control */
    Range<Integer> controlAECompensationRange;
    /**
     * AE target fps range chosen in openCamera; it stays null if the camera lists none.
     * minCompRate and maxCompRate stay 0 when no compensation range is reported, which makes the
     * chosen compensation 0.
     */
    Range<Integer> fpsRange;
    private int minCompRate;
    private int maxCompRate;

    /* auxiliaries for JPEG image processing */
    boolean saveImage = false;
    /**
     * Field of view in degrees from openCamera, used to turn angle differences into pixels and
     * pixel distances back into degrees.
     */
    private double horizontalAngle;
    private double verticalAngle;

    /* auxiliaries for AI */
    private ImageClassifier classifier;
    private static final String HANDLE_THREAD_NAME = "AIBackground";
    private HandlerThread AIThread;
    private Handler AIHandler;
    /**
     * Guards runClassifier and is held across each whole classification step.
     */
    private final Object lock = new Object();
    /**
     * Set by startAIThread and cleared by stopAIThread; a frame is classified only while this and
     * AI are both true.
     */
    private boolean runClassifier = false;
    /**
     * Last label from the classifier; drawRect enables the corridor button only when it trims to
     * free_sky.
     */
    private String AIresult = "unknown";
    /**
     * Turned on by the Step 2 dialog and off on confirm, abort, arrival and pause.
     */
    boolean AI = false;

    /**
     * Wires the views and starts background work in this order: backend timer, camera handler
     * thread, Task loop, classifier and classifier thread. The camera opens later from the texture
     * listener or onResume, and preferences load once the overlay surface exists. A classifier
     * that fails to load stays null, and classifyFrame then returns without work.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        textureView = findViewById(R.id.textureView);


        textureView.setSurfaceTextureListener(textureListener);

        textView = findViewById(R.id.textView);

        btnOK = findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCorData();
            }
        });

        // The button starts disabled; drawRect enables it once the classifier reports free_sky at
        // an inclination of at least 10.
        btnOK.setEnabled(false);
        btnOK.setClickable(false);


        surfaceView = findViewById(R.id.surfaceView);
        // The overlay sits above the camera TextureView and uses a transparent format, so only
        // what drawRect paints covers the preview.
        surfaceView.setZOrderOnTop(true);
        mHolder = surfaceView.getHolder();
        mHolder.setFormat(PixelFormat.TRANSPARENT);

        mHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

                canvas = holder.lockCanvas();
                // The width is read here because drawRect needs it for sizes before openCamera has
                // run.
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                width = metrics.widthPixels;
                MainActivity.this.holder = holder; // for long time we need a separate holder
                holder.unlockCanvasAndPost(canvas); // for the canvas we call lockCanvas again (locking it)

                color = Color.rgb(33, 180, 34);
                // The first box is centered at width / 2 both ways, e.g. 540, 540 on a screen 1080
                // pixels wide.
                center[0] = width / 2;
                center[1] = width / 2;
                drawRect();
                // loadPreferences sets sharedPreferences, which saveAPIkey needs later when a key
                // is validated.
                loadPreferences();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // connected differs from mStatusOld, so the first backend tick sends it.
        mStatus = "connected"; // pass to backend
        startBackendTimer();

        /* start the image frame processing thread */
        startBackgroundThread();
        // The Task loop is started here, and again by onResume after a pause. It ends as soon as
        // running turns false.
        running = true;
        new Thread(new Task()).start();

        // Create the Classifier.
        try {
            classifier = new ImageClassifier(MainActivity.this);
        } catch (IOException e) {
            Log.e(TAG, "Failed to initialize an image classifier.");
        }

        /* start AI thread */
        startAIThread();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }


    /**
     * Restarts what onPause stopped, reopens the camera or waits for the texture, and registers
     * sensors and location updates.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // After a pause, the backend timer, the camera thread and the Task loop start again; the
        // first resume finds them started by onCreate.
        if (!running) {
            mStatus = "connected"; // pass to backend
            startBackendTimer();
            startBackgroundThread();
            running = true;
            new Thread(new Task()).start();
        }


        // When the surface already exists no texture callback will arrive, so the camera opens
        // here.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(textureListener);
        }

        /* register accelerometer, gravity, magnetometer, rotation vector and pressure sensors */
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_NORMAL);
        }

        Sensor gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (accelerometer != null) {
            sensorManager.registerListener(this, gravity, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_NORMAL);
        }

        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magnetometer != null) {
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
        }

        Sensor rotationvector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // The rotation vector is the only input for heading and inclination; the other sensors
        // only fill the reading arrays or pressure.
        if (rotationvector != null) {
            sensorManager.registerListener(this, rotationvector, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_NORMAL);
        }

        Sensor pressuresensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (pressuresensor != null) {
            sensorManager.registerListener(this, pressuresensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // The request and callback are rebuilt on every resume before location updates start.
        buildLocationRequest();
        buildLocationCallBack();
        // Without either location permission the method stops here, so no updates are requested
        // and the AI thread check below is skipped.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
        // Seeds latitude and longitude from the last known fix while the periodic updates start.
        getLastLocation();

        // The first resume keeps the AI thread that onCreate started.
        if (AIThread == null) {
            startAIThread();
        }
    }


    /**
     * Stops camera, threads, timers, sensors and location in turn, then queues an unknown status
     * and a zeroed corridor for the backend.
     */
    @Override
    protected void onPause() {
        // Closing the camera also closes its capture session; onResume opens it again.
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        // Waits for the camera thread to end; the repeating request ran on its handler, and the
        // camera is already closed above.
        stopBackgroundThread();
        stopTimer();
        stopBackendTimer();
        // Clearing running ends the Task loop after its current 20 ms sleep.
        running = false;
        sensorManager.unregisterListener(this);
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);

        AI = false;
        AIresult = "unknown";
        stopAIThread();


        dStatus = "unknown";
        mStatus = "unknown";
        // Resetting mStatusOld together with mStatus means the connected status set on resume
        // differs from it and is sent again.
        mStatusOld = "unknown";
        // execute queues these on AsyncTask's shared serial executor, so they run after the
        // activity has paused and in this order.
        new HTTPReqTask().execute("setMobileStatus/?" + "mStatus=" + "unknown" + "&apiKey=" + APIkey);
        corrKomp = 0;
        corrInc = 0;
        new HTTPReqTask().execute("setCorData/?" + "compass=" + Integer.toString(corrKomp) +
                "&inclination=" + Integer.toString(corrInc) + "&latitude=" + 0 + "&longitude=" + 0 +
                "&pressure=" + 0 + "&apiKey=" + APIkey);

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Reads the private preferences file: a stored backendURL overrides the default and a stored
     * APIkey is used as is. Without a stored key the key dialog opens and APIkeyshown is set, so
     * updateBackend does not open a second one.
     */
    public void loadPreferences() {

        sharedPreferences = getSharedPreferences(myPreference, MODE_PRIVATE);
        backendURL = sharedPreferences.getString("backendURL", backendURL);

        if (sharedPreferences.contains("APIkey")) {
            APIkey = sharedPreferences.getString("APIkey", null);
        } else {
            APIkey = "";
            showAPIkeyDialog();
            APIkeyshown = true;
        }
    }

    /**
     * Asks for a key; OK passes the lower-cased text to validateAPIkeyTask, which keeps it only if
     * the backend accepts it. Cancel closes the dialog and clears APIkeyshown, so the next backend
     * tick without a key opens it again.
     */
    private void showAPIkeyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter API key");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Input is lower-cased before validation, so any key stored through this dialog is
                // lower case.
                String tempAPIKey = input.getText().toString().toLowerCase();
                new validateAPIkeyTask().execute(tempAPIKey);
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                APIkeyshown = false;
            }
        });

        AlertDialog alert = builder.create();
        if (!alert.isShowing()) {
            alert.show();
            // AlertDialog creates its buttons in show(), so they can only be fetched and recolored
            // after it.
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.rgb(52,52,235));
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.rgb(52,52,235));
        }

    }

    /**
     * Writes the key asynchronously with apply. It needs sharedPreferences from loadPreferences
     * and is called from validateAPIkeyTask's background thread.
     */
    public void saveAPIkey(String tempAPIkey) {

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("APIkey", tempAPIkey);
        editor.apply();
    }


    /**
     * First of a chain of dialogs opened when the drone reports available: start leads to Step 1,
     * next to Step 2, and Step 2's next turns on classification. Back buttons reopen the previous
     * dialog; cancel here ends the chain.
     */
    private void showUIflow() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        builder.setTitle("Package ready for delivery!").setView(layoutInflater.inflate(R.layout.uiflow, null));
        builder.setPositiveButton("start", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showUIflow2();
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();

            }
        });

        AlertDialog alert = builder.create();

        alert.show();

        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.rgb(52,52,235));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.rgb(52,52,235));

    }

    private void showUIflow2() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        builder.setTitle("Step 1").setView(layoutInflater.inflate(R.layout.uiflow2, null));
        builder.setPositiveButton("next", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showUIflow3();
            }
        });
        builder.setNegativeButton("back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showUIflow();
            }
        });

        AlertDialog alert = builder.create();

        alert.show();

        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.rgb(52,52,235));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.rgb(52,52,235));

    }

    private void showUIflow3() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        builder.setTitle("Step 2").setView(layoutInflater.inflate(R.layout.uiflow3, null));
        builder.setPositiveButton("next", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                // With AI on, periodicClassify labels frames and each result redraws the box,
                // which can enable the corridor button.
                AI = true; // turn on image analysis
            }
        });
        builder.setNegativeButton("back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showUIflow2();
            }
        });

        AlertDialog alert = builder.create();

        alert.show();

        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.rgb(52,52,235));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.rgb(52,52,235));

    }

    /**
     * Opened by the image listener after the frame captured once a corridor is set. It shows that
     * frame and, on confirm, stops classification, uploads the JPEG, starts the redraw timer,
     * sends the corridor with location and pressure and marks the status defined. Cancel only
     * closes the dialog; mode stays on.
     */
    private void showUIflow4() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        builder.setTitle("Step 3");
        View myview = layoutInflater.inflate(R.layout.uiflow4, null);
        builder.setView(myview);

        builder.setPositiveButton("confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                AI = false; // turn off image analysis
                AIresult = "unknown";
                // The upload and the corridor request share the serial AsyncTask executor, so the
                // image is sent first.
                new sendJPGtobackendTask().execute();
                // With AI off, from here the overlay is redrawn by this timer every 150 ms instead
                // of by the classifier.
                startTimer();
                new HTTPReqTask().execute("setCorData/?" + "compass=" + Integer.toString(corrKomp) +
                        "&inclination=" + Integer.toString(corrInc) + "&latitude=" + Double.toString(latitude)
                        + "&longitude=" + Double.toString(longitude) + "&pressure=" + Float.toString(pressure)
                        + "&apiKey=" + APIkey);
                mStatus = "defined";
                dialogInterface.cancel();
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        AlertDialog alert = builder.create();

        alert.show();

        /* load image */

        ImageView imageView = myview.findViewById(R.id.corImage);
        // jpegImage must be set before this runs; the JPEG is square, and scaling both sides to
        // 80% of the screen width keeps it square.
        Bitmap bm = BitmapFactory.decodeByteArray(jpegImage, 0, jpegImage.length);
        Bitmap resized = Bitmap.createScaledBitmap(bm, (int) (width * 0.8), (int) (width * 0.8), true);

        imageView.setImageBitmap(resized);

        /* rotate image */
        Matrix matrix = new Matrix();
        imageView.setScaleType(ImageView.ScaleType.MATRIX);   //required
        // The pivot is the center of the square bitmap, so the 90 degree turn keeps it in place;
        // the MATRIX scale type above is what makes the view apply this matrix.
        matrix.postRotate(90, resized.getWidth() / 2, resized.getWidth() / 2);
        imageView.setImageMatrix(matrix);

        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.rgb(52,52,235));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.rgb(52,52,235));

    }

    /**
     * Reports that the drone reached its fix point; unlike abort and arrival it leaves mode, AI
     * and the status unchanged.
     */
    private void showUIatfixpoint() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        builder.setTitle("The drone has arrived!").setView(layoutInflater.inflate(R.layout.uiatfixpoint, null));

        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                dialogInterface.cancel();
            }
        });


        AlertDialog alert = builder.create();

        alert.show();

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.rgb(52,52,235));

    }

    /**
     * Reached from pollBackendTask on the UI thread when the status turns aborted; the reset below
     * runs right after show, not when OK is pressed.
     */
    private void showUIaborted() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        builder.setTitle("The drone delivery has been aborted!").setView(layoutInflater.inflate(R.layout.uiaborted, null));

        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                dialogInterface.cancel();
            }
        });


        AlertDialog alert = builder.create();

        alert.show();

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.rgb(52,52,235));

        // An aborted or finished delivery stops classification, ends a set corridor as STOP
        // DELIVERY does, and returns the status to connected.
        AI = false;
        AIresult = "unknown";
        mStatus = "connected";
        if (mode) {
            saveCorData();
        }

    }

    /**
     * Same reset as showUIaborted after showing the arrival dialog; it is reached only from
     * pollBackendTask on a status change.
     */
    private void showUIarrived() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        builder.setTitle("The drone has arrived!").setView(layoutInflater.inflate(R.layout.uiarrived, null));

        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                dialogInterface.cancel();
            }
        });


        AlertDialog alert = builder.create();

        alert.show();

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.rgb(52,52,235));

        AI = false;
        AIresult = "unknown";
        mStatus = "connected";
        if (mode) {
            saveCorData();
        }

    }

    /**
     * Called from onOpened once cameraDevice is set. Sizes the preview buffer to imageW by imageH,
     * adds a YUV_420_888 ImageReader of the same size holding up to three images, and puts both
     * surfaces in one session and one request, so each preview frame also reaches
     * mOnImageAvailableListener.
     */
    private void createCameraPreview() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(imageW, imageH);
            Surface surface = new Surface(texture);

            List<Surface> outputSurface = new ArrayList<>();
            outputSurface.add(surface);

            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureRequestBuilder.addTarget(surface);


            mImageReader = ImageReader.newInstance(imageW, imageH, ImageFormat.YUV_420_888, 3);
            // With a null handler the listener runs on this thread's looper; this runs in the
            // camera callback that openCamera registered with a null handler from the UI thread,
            // so frames are handled on the main thread and the listener may open dialogs.
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, null);
            Surface readerSurface = mImageReader.getSurface();
            captureRequestBuilder.addTarget(readerSurface);
            outputSurface.add(readerSurface);

            cameraDevice.createCaptureSession(outputSurface, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                    // onPause can close the camera while the session is being set up; then the
                    // session is left unused.
                    if (cameraDevice == null) {
                        return;
                    }
                    cameraCaptureSessions = cameraCaptureSession;
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                    Toast.makeText(MainActivity.this, "Changed", Toast.LENGTH_SHORT).show();

                }
            }, null);

        } catch (CameraAccessException e) {
            e.printStackTrace();

        }

    }


    CameraDevice.StateCallback stateCallBack = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraDevice = camera;
            createCameraPreview();

        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close();
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int i) {
            camera.close();
        }
    };

    /**
     * Sets auto control, auto white balance and auto exposure, pulls exposure compensation to 10%
     * of its range above the minimum, e.g. a range of -12 to 12 gives (int)(-12 + 24 * 0.1) =
     * (int)(-9.6) = -9, and starts the repeating request on the camera thread's handler.
     */
    private void updatePreview() {
        if (cameraDevice == null) {
            Toast.makeText(MainActivity.this, "Error", Toast.LENGTH_SHORT).show();
        }

        int compRate = (int) (minCompRate + (maxCompRate - minCompRate) * 0.1);
        captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, compRate);
        captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        if (fpsRange != null) {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
        }


        try {
            cameraCaptureSessions.setRepeatingRequest(captureRequestBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();

        }

    }

    /**
     * Uses the first camera id listed, reads its exposure and fps ranges, field of view and first
     * preview size, resizes the TextureView to the preview's aspect ratio, then opens the camera
     * unless the permission is missing. The values set here feed createCameraPreview and the
     * overlay math, so they are in place before onOpened.
     */
    private void openCamera() {
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            cameraId = cameraManager.getCameraIdList()[0];
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);

            controlAECompensationRange = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            if (controlAECompensationRange != null) {
                minCompRate = controlAECompensationRange.getLower();
                maxCompRate = controlAECompensationRange.getUpper();
            }

            try {
                Range[] fpsRanges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                if (fpsRanges != null) {
                    int lAELowerFPSThreshold = 10;
                    // Keeps the range with the lowest upper bound that still reaches 10 fps; e.g.
                    // [7,30], [15,15] and [30,30] give [15,15]. fpsRange is only assigned here, so
                    // a later call can only replace it with a lower qualifying bound.
                    for (Range range : fpsRanges) {
                        int upper = (Integer) range.getUpper();
                        Log.i(TAG, "[FPS Range Available]:" + range);
                        if (upper >= lAELowerFPSThreshold) {
                            if (fpsRange == null || upper < fpsRange.getUpper()) {
                                fpsRange = range;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i(TAG, "[FPS Range] is:" + fpsRange);

            float[] focalLengths = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            SizeF sensorSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

            float sensorWidth = sensorSize.getWidth();
            float sensorHeight = sensorSize.getHeight();

            //formula for calculation of horizontal and vertical viewing angles
            double horizontalViewingAngle = 2 * Math.atan(sensorHeight / (2 * focalLengths[0]));
            // Each angle is 2 * atan(side / (2 * focal length)) in degrees, from the first listed
            // focal length; the horizontal screen angle uses the sensor height and the vertical
            // the width, the same axis swap as the spot mapping. A 5.6 by 4.2 mm sensor at 4.7 mm
            // gives about 48.2 and 61.6 degrees.
            horizontalViewingAngle = horizontalViewingAngle * (180 / Math.PI);
            double verticalViewingAngle = 2 * Math.atan(sensorWidth / (2 * focalLengths[0]));
            verticalViewingAngle = verticalViewingAngle * (180 / Math.PI);
            horizontalAngle = horizontalViewingAngle;
            verticalAngle = verticalViewingAngle;

            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The first SurfaceTexture size sets imageW and imageH, which size both the preview
            // buffer and the ImageReader.
            imageDimension = map.getOutputSizes(SurfaceTexture.class)[0];

            imageW = imageDimension.getWidth();
            imageH = imageDimension.getHeight();

            /* get the textureView dimensions */
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            width = metrics.widthPixels;
            aspectRatio = (double) imageW / imageH;
            // The preview height is the screen width times imageW / imageH, e.g. 1080 * 1920 /
            // 1080 = 1920 pixels.
            textureView.getLayoutParams().height = (int) Math.round(width * aspectRatio);

            // Without the camera permission the request is made and the method returns unopened;
            // openCamera has to run again to open the camera.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                return;
            }
            cameraManager.openCamera(cameraId, stateCallBack, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();

        }


    }

    /**
     * Lets queued work finish, then waits for the thread; the fields are cleared only if the join
     * succeeds, and with no thread this returns at once.
     */
    private void stopBackgroundThread() {
        if (mBackgroundThread == null) {
            return;
        }
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the thread whose handler runs the repeating capture request; started from onCreate
     * and again from onResume after a pause.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("Camera Background");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }


    /**
     * Outside corridor mode frames are only closed. With a corridor set, samples are scored by U
     * minus V, which grows as a pixel is bluer and less red; the highest score and its buffer
     * index are kept, a sparse average is taken, recognized is set, and the first frame after
     * saveImage becomes a JPEG that opens the confirmation dialog. Each non-null image is closed
     * in both branches, freeing the reader's three buffers.
     */
    private ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireLatestImage drops older queued frames, so only the newest one is scanned.
            Image image = reader.acquireLatestImage();
            format = reader.getImageFormat(); //obtain image format of reader

            if ((image != null) && mode) { // process the image pixels
                brightest = 0;
                int brightPixel = 0;


                Image.Plane[] planes = image.getPlanes();
                ByteBuffer bufferU = planes[1].getBuffer();
                ByteBuffer bufferV = planes[2].getBuffer();
                // The scan reads bytes j+4, j+8, ... below j + imageH in rows starting every 2 *
                // imageW bytes from 2 * imageW up to limit; for imageW and imageH of 1000, limit
                // is 499000, j runs 2000 to 498000 and k covers j+4 to j+996.
                int limit = imageW * imageH / 2 - imageW;
                for (int j = imageW * 2; j < limit; j = j + imageW * 2) {
                    for (int k = j + 4; k < imageH + j; k = k + 4) {
                        int s = (bufferU.get(k) & 0xFF) - (bufferV.get(k) & 0xFF);
                        // The buffer bytes are unsigned samples, so each U - V difference lies in
                        // -255..255. Differences above 200 are treated as 0 and never count as a
                        // bright spot.
                        if (s > 200) {
                            s = 0;
                        }
                        if (s > brightest) {
                            brightest = s;
                            brightPixel = k;
                        }
                    }
                }

                // The average samples one byte every imageW * 20 + 40 bytes below limit; with
                // imageW 1000 that step is 20040, giving 24 samples at 20040, 40080, ..., 480960.
                int offset = imageW * 20 + 40;
                int sum=0;
                int counter=0;
                for (int i = offset; i < limit; i = i + offset) {
                    int s = (bufferU.get(i) & 0xFF) - (bufferV.get(i) & 0xFF);
                    if (s > 200) {
                        s = 0;
                    }
                    sum = sum + s;
                    counter++;
                }

                average = sum / counter;

                // Only a best score above 100 counts as a found spot, which
                // updateOrientationAngles needs for the recognized status.
                if (brightest > 100) {
                    recognized = true;
                } else {
                    recognized = false;
                }

                // save JPEG image
                if (saveImage) {
                    YuvImage yuvImage = toYuvImage(image);
                    ByteArrayOutputStream jpegOutputStream = new ByteArrayOutputStream();
                    // Encodes an imageH by imageH square from the top-left corner at JPEG quality
                    // 50.
                    yuvImage.compressToJpeg(new Rect(0, 0, imageH, imageH), 50, jpegOutputStream);
                    jpegImage = jpegOutputStream.toByteArray();
                    // Clearing saveImage makes this a one-shot capture; saveCorData sets it again
                    // the next time a corridor is set.
                    saveImage = false;
                    showUIflow4();
                }

                // brightPos is a byte index into the U and V buffers; updateBrightestPoint turns
                // it into overlay coordinates.
                brightPos = brightPixel;
                image.close();
            } else if (image != null) {
                image.close();
            }
        }
    };

    /* auxiliary  variables for image processing*/
    private Timer timer = null;
    /**
     * Redraw timer started by confirming Step 3 and stopped by saveCorData and onPause.
     */
    private TimerTask task = null;

    /* auxiliary function to update the bright spot */

    private void updateBrightestPoint() {
        // Maps brightPos to overlay pixels in integer steps, the column giving brightX and the row
        // giving brightY measured back from width. With imageW 1000, imageH 750, width 1080,
        // aspectRatio 1.333 and brightPos 250500, column 500 gives 50 percent and brightX = 720;
        // row 250 gives 33 percent, then 356 * 2 = 712 and brightY = 1080 - 712 = 368. Both are
        // clamped at 0.
        brightX = Math.round((brightPos % imageW) * 100 / imageW * width * aspectRatio / 100);
        if (brightX < 0) {
            brightX = 0;
        }
        brightY = width - (brightPos / imageW) * 100 / imageH * width / 100 * 2;
        if (brightY < 0) {
            brightY = 0;
        }
    }

    /* helper function to convert Image to YuvImage object */
    private YuvImage toYuvImage(Image image) {
        // Rejects anything but YUV_420_888, copies the whole Y buffer, then the V buffer, then the
        // U buffer into one array in that order, and wraps it as NV21 of imageW by imageH; each
        // buffer's remaining bytes are consumed.
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Invalid image format");
        }
        ByteBuffer buffer0 = image.getPlanes()[0].getBuffer();
        ByteBuffer buffer1 = image.getPlanes()[1].getBuffer();
        ByteBuffer buffer2 = image.getPlanes()[2].getBuffer();
        int buffer0_size = buffer0.remaining();
        int buffer1_size = buffer1.remaining();
        int buffer2_size = buffer2.remaining();
        byte[] byteArray = new byte[buffer0_size + buffer1_size + buffer2_size];
        buffer0.get(byteArray, 0, buffer0_size);
        buffer2.get(byteArray, buffer0_size, buffer2_size);
        buffer1.get(byteArray, buffer0_size + buffer2_size, buffer1_size);
        return new YuvImage(byteArray, ImageFormat.NV21, imageW, imageH, null);
    }


    /* the sensor callback function */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Registered without a handler, so events arrive on the UI thread and the TextView can be
        // set directly. Only rotation vector events change heading and inclination; the info text
        // is rebuilt after every event.
        if (event.sensor.getType()==Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, accelerometerReading,
                    0, accelerometerReading.length);
        } else if (event.sensor.getType()==Sensor.TYPE_GRAVITY) {
            System.arraycopy(event.values, 0, accelerometerReading,
                    0, accelerometerReading.length);
        } else if (event.sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnetometerReading,
                    0, magnetometerReading.length);
        } else if (event.sensor.getType()==Sensor.TYPE_ROTATION_VECTOR) {
            float[] rotationMatrix = new float[16];
            float[] remapRotationMatrix = new float[16];
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            // Remapping Y to X and -X to Y turns the device frame by 90 degrees before
            // getOrientation, which yields azimuth, pitch and roll in radians.
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remapRotationMatrix);
            float[] orientation = new float[3];
            SensorManager.getOrientation(remapRotationMatrix, orientation);

            for (int i = 0; i < 3; i++) {
                orientation[i] = (float) Math.toDegrees(orientation[i]);
            }

            orientationX = (int) orientation[0];
            kompass = (int) orientation[0];
            // getOrientation returns roll in orientation[2], converted above to degrees. Subtracting
            // 90 makes inclination 0 when the roll is 90 degrees.
            inclination = (int) orientation[2] - 90;

            // Azimuth arrives in -180..180 degrees; adding 360 to negatives gives 0..359.
            if (kompass < 0) {
                kompass = 360 + kompass;
            }

            // Shifts the heading by -90 degrees modulo 360: 45 becomes 315 and 180 becomes 90.
            if (kompass >= (360 - 270)){
                kompass = (kompass - 90);
            } else {
                kompass = (kompass + 270);
            }

            // age the heading, the shorter way round
            int turn = (kompass - kompOld + 540) % 360 - 180;
            // With both headings in 0..359, turn lies in -180..179, e.g. old 350 and new 10 give
            // (20 + 540) % 360 - 180 = 20; adding 360 before the modulo keeps the result
            // non-negative.
            kompass = (int) (kompOld + turn * 0.70 + 360) % 360;
            // At this point kompass has moved 70% of the way from the previous heading toward the
            // new reading, which damps jitter. For example, old 100 and new 110 give 107, and old
            // 350 and new 10 give 4.
            kompOld = kompass;

        } else if (event.sensor.getType()==Sensor.TYPE_PRESSURE) {
            pressure = event.values[0];
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("Compass Angle: ").append(kompass).append(" Inclination Angle: ").append(inclination).append("\r\n");
        sb.append("Corridor Compass: ").append(corrKomp).append(" Corridor Inclination: ").append(corrInc).append("\r\n");
        sb.append("pressure: ").append(pressure).append(" devX: ").append(devX).append(" devY: ").append(devY).append("\r\n");
        sb.append("mStatus: ").append(mStatus).append(" dStatus: ").append(dStatus).append(" AIresult: ").append(AIresult).append("\r\n");
        sb.append("App Version: 0.59");
        sb.append("apiKey: ").append(APIkey);
        textView.setText(sb.toString());
    }

    /**
     * Runs on its own thread while running is true, updating the box and status, then the spot
     * position, every 20 ms. Because of this order, updateOrientationAngles reads brightX and
     * brightY from the previous pass.
     */
    class Task implements Runnable {

        @Override
        public void run() {

            while (running) {
                updateOrientationAngles();
                updateBrightestPoint();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Works only while a corridor is set. Moves the box center by the heading and inclination
     * difference from the corridor, turns the spot's offset from that center into degrees, and
     * reports recognized only when heading and inclination are each within 10, both deviations
     * within 17 and a spot was found; otherwise deviations return to 99 and the status to defined.
     */
    public void updateOrientationAngles() {
        int lowertolerance = 60; // tolerance for the compass difference near the corridor direction
        int uppertolerance = 60; // tolerance for the compass difference across zero degrees
        int kompasstolerance = 10; // permitted compass offset for recognition
        int inclinationtolerance = 10; // permitted inclination offset for recognition
        int devtolerance = 17; // maximum deviation for recognition

        if (mode) {

            /* center moving box regarding the compass direction */
            int kompassDelta = kompass - corrKomp;

            int kompassOffset = 0;

            // Direct difference under 60: heading 110 against corridor 100 with width 1080 and
            // horizontalAngle 60 gives 540 - 1080 * 10 / 60 = 360, moving the box left.
            if ((Math.abs(corrKomp - kompass) < lowertolerance)) {
                // delta compass is smaller than lowertolerance
                kompassOffset = kompassDelta;
                center[0] = (int) ((width / 2) - (width * kompassOffset / horizontalAngle));
            } else if ((corrKomp < lowertolerance) & (kompass > 360 - uppertolerance)) {
                // Corridor just above 0 and heading just below 360: corridor 10 and heading 350
                // give an offset of 20 and a center of 540 + 360 = 900.
                kompassOffset = corrKomp + (360 - kompass);
                // positive direction
                center[0] = (int) ((width / 2) + (width * kompassOffset / horizontalAngle));

            } else if ((corrKomp > 360 - uppertolerance) & (kompass < lowertolerance)) {
                // The mirror case: corridor 350 and heading 10 give an offset of 20 and a center
                // of 540 - 360 = 180.
                kompassOffset = (360 - corrKomp) + kompass;
                // negative direction
                center[0] = (int) ((width / 2) - (width * kompassOffset / horizontalAngle));
            } else {
                // angle difference is greater than permitted
                kompassOffset = kompassDelta;
                // Here the difference is at least 60, so the box keeps its place and the raw
                // offset exceeds kompasstolerance, which fails recognition below.
                color = Color.TRANSPARENT;
            }

            /* center moving box regarding the inclination angle */
            int inclinationOffset = inclination - corrInc;
            // Inclination moves the box vertically, scaled by preview height over vertical angle:
            // 5 degrees above the corridor with width 1080, aspectRatio 1.333 and verticalAngle 45
            // gives 540 + 160 = 700.
            center[1] = (int) ((width / 2) + (inclinationOffset * width * aspectRatio / verticalAngle));

            /* drone deviations in degrees */
            devX = (float) (horizontalAngle * (brightY - center[0]) / (width));
            // Pixel distances are turned back into degrees, comparing brightY with the horizontal
            // center and brightX with the vertical one; e.g. brightY 600, center 540,
            // horizontalAngle 60 and width 1080 give devX = 60 * 60 / 1080, about 3.3.
            devY = (float) (-verticalAngle * (brightX - center[1]) / (width * aspectRatio));


            /* track the bright point and try to recognize the corridor rectangle */

            if ((Math.abs(kompassOffset) <= kompasstolerance) && (Math.abs(inclinationOffset) <= inclinationtolerance)
                    && !(Math.abs(devX) > devtolerance) && !(Math.abs(devY) > devtolerance)
                    && recognized) {
                color = Color.rgb(33, 180, 34);
                mStatus = "recognized";
            } else {
                color = Color.rgb(255, 0, 0);
                devX = 99;
                devY = 99;
                mStatus = "defined";
            }
        }
    }

    /**
     * Toggles corridor mode from the button and from the abort and arrival dialogs. Stopping
     * clears the corridor, deviations and status, sends a zeroed corridor and centers a green box;
     * starting captures the current heading and inclination as the corridor, refreshes the
     * location and arms a one-shot image capture.
     */
    private void saveCorData() {
        color = Color.rgb(33, 180, 34);

        if (mode) {
            mode = false;
            stopTimer();
            mStatus = "connected";
            AIresult = "unknown";
            corrKomp = 0;
            corrInc = 0;
            devX = 99;
            devY = 99;
            new HTTPReqTask().execute("setCorData/?" + "compass=" + Integer.toString(corrKomp) +
                    "&inclination=" + Integer.toString(corrInc) + "&latitude=" + 0 + "&longitude=" + 0
                    + "&pressure=" + 0 + "&apiKey=" + APIkey);

            color = Color.rgb(33, 180, 34);
            center[0] = width / 2;
            center[1] = width / 2;
            drawRect();
            btnOK.setText("SET CORRIDOR");
        } else {
            // The corridor is whatever heading and inclination the sensors last gave at the moment
            // of the press.
            corrKomp = kompass;
            corrInc = inclination;
            getLastLocation();
            mode = true;
            btnOK.setText("STOP DELIVERY");

            // Set after mode is on, since the image listener checks saveImage only inside its mode
            // branch; the captured frame then opens Step 3.
            saveImage = true;
        }
    }

    /**
     * High-accuracy updates about every 2 seconds, at most one per second.
     */
    private void buildLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(2000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void buildLocationCallBack() {

        locationCallback = new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A result may hold several fixes, ordered oldest to newest, so the newest one
                // remains.
                for (Location location : locationResult.getLocations()) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }
            }
        };

    }

    /**
     * On API 23 and up, requests location permission with code 123 and returns when neither fine
     * nor coarse is granted; otherwise copies the last known fix, which may be null, into
     * latitude, longitude and altitude. Registering the listener with the activity removes it when
     * the activity stops.
     */
    private void getLastLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 123);
                return;
            }
        }
        fusedLocationProviderClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if(location != null){
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    if (location.hasAltitude()) {
                        altitude = location.getAltitude();
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123:
                // Code 123 is the location request made in getLastLocation. Only the first
                // permission in that request is checked; an interrupted request has none.
                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    city = "denied";
                } else {
                    // permission was granted
                    getLastLocation();
                }
            break;
        }
    }

    /**
     * Sends one GET to backendURL plus the given path and query, reads the whole body and discards
     * it; failures and codes other than 200 or 201 are only logged, and the result is null in
     * every case.
     */
    private class HTTPReqTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... uri) {

            URL url;

            HttpURLConnection urlConnection = null;
            try {
                // Query values are joined as given, so the path must already be valid URL text.
                url = new URL(backendURL+uri[0]);

                urlConnection = (HttpURLConnection) url
                        .openConnection();

                int responseCode = urlConnection.getResponseCode();

                if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED){
                    BufferedReader in=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    // read and discard the response
                    while(in.readLine() != null) {
                    }
                } else {
                    throw new IOException("Invalid response from server: " + responseCode);
                }


            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

    }

    /**
     * Checks a key by sending an unknown status with it; a 200 or 201 makes it the active key and
     * stores it, anything else empties APIkey. It runs on a background thread, so APIkey and
     * APIkeyshown are written off the UI thread.
     */
    private class validateAPIkeyTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... uri) {

            URL url;

            String tempAPIKey = uri[0];

            HttpURLConnection urlConnection = null;
            try {
                url = new URL(backendURL+ "setMobileStatus/?" + "mStatus=" + "unknown" + "&apiKey=" + tempAPIKey);

                urlConnection = (HttpURLConnection) url
                        .openConnection();

                int responseCode = urlConnection.getResponseCode();


                if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED){
                    APIkey = tempAPIKey;
                    saveAPIkey(tempAPIKey);
                    APIkeyshown = false;
                } else {
                    APIkey = "";
                    throw new IOException("Invalid response from server: " + responseCode);
                }


            } catch (Exception e) {
                // Any failure, including a non-success code, leaves APIkey empty, so updateBackend
                // sends nothing and asks for the key again until a key is validated.
                APIkey = "";
                APIkeyshown = false;
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }
    }

    /**
     * Fetches the drone status as JSON and acts only when its status field differs from dStatus:
     * available starts the delivery dialogs, atfixpoint, aborted and arrived open their own
     * dialogs on the UI thread, and other values are only recorded. A failed request leaves result
     * empty, the parse fails and nothing changes.
     */
    private class pollBackendTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {

            String result = "";
            URL url;

            HttpURLConnection urlConnection = null;
            try {
                url = new URL(backendURL+uri[0]);

                urlConnection = (HttpURLConnection) url
                        .openConnection();

                int responseCode = urlConnection.getResponseCode();

                if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED){
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }

                    result=stringBuilder.toString();

                } else {
                    throw new IOException("Invalid response from server: " + responseCode);
                }


            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result);
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }

            if (jsonObject == null) {
                return null;
            }

            // checking for "status" tag
            try {
                String status = jsonObject.getString("status");
                // Comparing with dStatus opens each dialog once per change rather than on every
                // one-second poll; onPause resets dStatus to unknown, so a status seen before a
                // pause opens again after it.
                if(!status.equals(dStatus)) {
                    dStatus = status;
                    if(status.equals("available")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showUIflow();
                            }
                        });

                    } else if(status.equals("atfixpoint")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showUIatfixpoint();
                            }
                        });
                    } else if(status.equals("aborted")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showUIaborted();
                            }
                        });
                    } else if(dStatus.equals("arrived")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showUIarrived();
                            }
                        });
                    }


                }
            } catch (JSONException e){
                e.printStackTrace();
            }

            return null;
        }

    }

    /* function to send JPG image to backend */
    private class sendJPGtobackendTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... uri) {

            URL url;

            // jpegImage must hold the captured frame; it is Base64 encoded and sent form-encoded
            // with the key in a POST body.
            String encodedJPGImage = Base64.encodeToString(jpegImage, Base64.DEFAULT);

            HttpURLConnection urlConnection = null;
            try {
                url = new URL(backendURL+"saveCorImage/");

                urlConnection = (HttpURLConnection) url
                        .openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                String postData = new Uri.Builder()
                        .appendQueryParameter("apiKey", APIkey)
                        .appendQueryParameter("image", encodedJPGImage)
                        .build()
                        .getEncodedQuery();
                writer.write(postData);

                writer.flush();
                writer.close();
                os.close();
                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();


                if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED){

                } else {
                    throw new IOException("Invalid response from server: " + responseCode);
                }


            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }
    }

    /**
     * Clears the transparent overlay and draws the corridor box with a cross through its center,
     * plus a small square at the spot while a corridor is set and a spot was found. It is called
     * from the UI thread, the redraw timer and the classifier thread, so button changes go through
     * runOnUiThread; holder must be set by surfaceCreated first.
     */
    private void drawRect () {

        canvas = holder.lockCanvas();

        myPaint.setStrokeWidth(8);
        myPaint.setStyle(Paint.Style.STROKE);

        // The box half-side is 35% of the width and the spot square's half-side is width / 36 in
        // integer division; with width 1080 that gives 378 and 30.
        int corSize = (int) Math.round(width * 0.35);
        int sqSize = Math.round(width / 36);

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (!mode) {

            // Before a corridor exists the button is usable only when the classifier said free_sky
            // and the inclination is at least 10; once set, the button stays enabled so the
            // delivery can be stopped.
            if (AIresult.trim().equals("free_sky") && inclination >= 10) {

                color = Color.rgb(33, 180, 34);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnOK.setEnabled(true);
                        btnOK.setClickable(true);
                    }
                });
            } else {

                color = Color.rgb(255, 0, 0);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnOK.setEnabled(false);
                        btnOK.setClickable(false);
                    }
                });


            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnOK.setEnabled(true);
                    btnOK.setClickable(true);
                }
            });
        }

        myPaint.setColor(color);
        canvas.drawRect(center[0] - corSize, center[1] - corSize, center[0] + corSize, center[1] + corSize, myPaint);

        myPaint.setStrokeWidth(4);
        canvas.drawLine(center[0], center[1] - corSize, center[0], center[1] + corSize, myPaint);
        canvas.drawLine(center[0] - corSize, center[1], center[0] + corSize, center[1], myPaint);

        if (mode && recognized) {
            // The square's x is brightY and its y is brightX, matching how updateBrightestPoint
            // maps image rows and columns.
            canvas.drawRect(brightY - sqSize, brightX - sqSize, brightY + sqSize, brightX + sqSize, myPaint);
        }

        holder.unlockCanvasAndPost(canvas);
    }

    /**
     * Draws an arrow of seven lines around (width / 2, width / 2) with the current paint:
     * direction 0 points left, its shaft from +90 to -45 and its head ending at -90; any other
     * value draws the mirror image pointing right.
     */
    private void drawArrow(int direction) {

        canvas = holder.lockCanvas();
        myPaint.setStrokeWidth(12);
        myPaint.setStyle(Paint.Style.STROKE);
        int[] myCenter = new int[2];
        myCenter[0] = width / 2;
        myCenter[1] = width / 2;

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        color = Color.rgb(255, 0, 0);

        if (direction == 0) { // clockwise
            canvas.drawLine(myCenter[0] + 90, myCenter[1] - 30, myCenter[0] + 90, myCenter[1] + 30, myPaint);
            canvas.drawLine(myCenter[0] + 90, myCenter[1] - 30, myCenter[0] - 45, myCenter[1] - 30, myPaint);
            canvas.drawLine(myCenter[0] + 90, myCenter[1] + 30, myCenter[0] - 45, myCenter[1] + 30, myPaint);
            canvas.drawLine(myCenter[0] - 45, myCenter[1] - 30, myCenter[0] - 45, myCenter[1] - 60, myPaint);
            canvas.drawLine(myCenter[0] - 45, myCenter[1] + 30, myCenter[0] - 45, myCenter[1] + 60, myPaint);
            canvas.drawLine(myCenter[0] - 45, myCenter[1] - 60, myCenter[0] - 90, myCenter[1], myPaint);
            canvas.drawLine(myCenter[0] - 45, myCenter[1] + 60, myCenter[0] - 90, myCenter[1], myPaint);
        } else { // counter clockwise
            canvas.drawLine(myCenter[0] - 90, myCenter[1] - 30, myCenter[0] - 90, myCenter[1] + 30, myPaint);
            canvas.drawLine(myCenter[0] - 90, myCenter[1] - 30, myCenter[0] + 45, myCenter[1] - 30, myPaint);
            canvas.drawLine(myCenter[0] - 90, myCenter[1] + 30, myCenter[0] + 45, myCenter[1] + 30, myPaint);
            canvas.drawLine(myCenter[0] + 45, myCenter[1] - 30, myCenter[0] + 45, myCenter[1] - 60, myPaint);
            canvas.drawLine(myCenter[0] + 45, myCenter[1] + 30, myCenter[0] + 45, myCenter[1] + 60, myPaint);
            canvas.drawLine(myCenter[0] + 45, myCenter[1] - 60, myCenter[0] + 90, myCenter[1], myPaint);
            canvas.drawLine(myCenter[0] + 45, myCenter[1] + 60, myCenter[0] + 90, myCenter[1], myPaint);
        }

        holder.unlockCanvasAndPost(canvas);
    }

    /**
     * Every 150 ms after a 100 ms delay, on the timer's thread, compares heading with corridor: a
     * difference in (dir0, 180] draws arrow 0, one in (180, dir1) draws arrow 1, anything else the
     * box. With horizontalAngle 60, dir0 is 51 and dir1 309, so 100 gives arrow 0, 250 arrow 1,
     * and 30 or 330 the box.
     */
    public void startTimer() {
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {

                int kompassclockwise = kompass - corrKomp;

                if (kompassclockwise < 0) {
                    // the corridor direction has passed zero
                    kompassclockwise = 360 + kompassclockwise;
                }

                double factor = 0.85;


                int dir0 = (int) Math.round(horizontalAngle * factor);
                int dir1 = (int) Math.round(360 - horizontalAngle * factor);



                if ((kompassclockwise > dir0) && (kompassclockwise <= 180)) {
                    drawArrow(0);
                } else if ((kompassclockwise < dir1) && (kompassclockwise > 180)) {
                    drawArrow(1);

                } else {
                    drawRect();
                }

            }
        };

        timer.schedule(task, 100, 150);
    }

    /**
     * Cancels the redraw timer; does nothing when none is running.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    private Timer backendTimer = null;
    private TimerTask backendTask = null;

    /**
     * Runs updateBackend once a second after a one-second delay on the timer's own thread; each
     * call only queues AsyncTasks or posts to the UI thread.
     */
    public void startBackendTimer() {
        backendTimer = new Timer();
        backendTask = new TimerTask() {
            @Override
            public void run() {

                updateBackend();
                Log.i("startBackendTimer", "running");
            }
        };

        backendTimer.schedule(backendTask, 1000, 1000);
    }


    /**
     * With a key, each tick sends mStatus if it changed, the deviations (99 while no corridor is
     * set) and a drone status poll, all through the serial AsyncTask queue. Without a key it opens
     * the key dialog unless one is already marked as shown.
     */
    private void updateBackend() {
        if (APIkey != "") {

            // The status is read once, so a change made while it is sent is sent on the next tick.
            String status = mStatus;
            if (status != mStatusOld) {
                new HTTPReqTask().execute("setMobileStatus/?" + "mStatus=" + status + "&apiKey=" + APIkey);
                mStatusOld = status;
            }

            if(mode) {
                // Deviations are sent on every tick, changed or not.
                new HTTPReqTask().execute("setDeviations/?" + "devX=" + devX + "&devY=" + devY + "&apiKey=" + APIkey);
            } else {
                new HTTPReqTask().execute("setDeviations/?" + "devX=" + 99 + "&devY=" + 99 + "&apiKey=" + APIkey);
            }

            new pollBackendTask().execute("getDroneStatus/?" + "apiKey=" + APIkey);
        } else {
            // APIkeyshown keeps the dialog from being opened again on every tick. Cancel and the
            // end of a validation clear it.
            if (!APIkeyshown) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAPIkeyDialog();
                        APIkeyshown = true;
                    }
                });
            }
        }
    }

    public void stopBackendTimer() {
        if (backendTimer != null) {
            backendTimer.cancel();
            backendTimer = null;
        }
    }

    /**
     * Starts the classifier's handler thread, enables runClassifier under the lock and posts
     * periodicClassify, which then keeps itself going. Called from onCreate and again from
     * onResume when onPause has removed the thread.
     */
    private void startAIThread() {
        AIThread = new HandlerThread(HANDLE_THREAD_NAME);
        AIThread.start();
        AIHandler = new Handler(AIThread.getLooper());

        synchronized (lock) {
            runClassifier = true;
        }
        AIHandler.post(periodicClassify);
    }

    /**
     * Quits the looper after queued work, waits for the thread and then clears runClassifier; with
     * no thread it returns at once.
     */
    private void stopAIThread() {
        if (AIThread == null) {
            return;
        }
        AIThread.quitSafely();
        try {
            AIThread.join();
            AIThread = null;
            AIHandler = null;
            synchronized (lock) {
                runClassifier = false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reposts itself with no delay after each pass, so the AI thread loops continuously; it
     * classifies only while runClassifier and AI are both true, holding the lock for the whole
     * step.
     */
    private Runnable periodicClassify =
            new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (runClassifier && AI) {
                            classifyFrame();
                        }
                    }
                    AIHandler.post(periodicClassify);
                }
            };

    /**
     * Needs a loaded classifier and an open camera. Grabs the current preview from the TextureView
     * scaled to 306 pixels wide, crops a 224 by 224 square starting 40 pixels from the top-left,
     * so the grabbed bitmap must be at least 264 pixels each way, stores the label in AIresult and
     * redraws so the button and box color follow it.
     */
    private void classifyFrame() {
        if (classifier == null || cameraDevice == null) {
            Log.e(TAG, "Uninitialized Classifier or invalid context.");
            return;
        }

        Bitmap bitmap = textureView.getBitmap(306,(int) (306.8493150684931507*aspectRatio)); //built-in function to get ARGB bitmap
        Bitmap bitmapcropped = Bitmap.createBitmap(bitmap, 40, 40, 224, 224); //crop the bitmap
        // Both bitmaps are recycled as soon as they are no longer needed, since this runs on every
        // pass of the loop.
        bitmap.recycle();

        AIresult = classifier.classifyFrame(bitmapcropped);
        bitmapcropped.recycle();
        drawRect();
    }

}
