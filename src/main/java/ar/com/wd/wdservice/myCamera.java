/*
 * Turns the device flashlight on and off. Both constructors that finish call initM, which takes
 * the CameraManager and picks the first back-facing camera with a flash. setFlashOn, setFlashOff
 * and release then dispatch on the static isM to the torch-mode methods. The
 * android.hardware.Camera branch runs only while isM is false and camera has been assigned;
 * initSurFace also needs camera set first.
 */
package ar.com.wd.wdservice;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.util.List;

public class myCamera {

    public Context context;
    /**
     * Static, so it is shared by every instance; each constructor that reaches initM sets it to
     * true.
     */
    public static boolean isM;
    public Camera camera = null;
    public SurfaceTexture mSurfaceTexture;
    public boolean hasPermission = true;

    public String mCameraId = null;
    public CameraManager mCameraManager = null;

    public myCamera (Context ctx_) {

        context = ctx_;

        isM = true;
        initM();
    }

    public myCamera (Context ctx_, SurfaceTexture surface) {

        context = ctx_;

        // Without the CAMERA permission the object stays uninitialized with hasPermission false,
        // and isM keeps whatever value an earlier instance left.
        int permis = context.checkSelfPermission(Manifest.permission.CAMERA);
        if (permis != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
            return;
        }

        isM = true;
        initM();
    }

    public boolean setFlashOn()
    {
        boolean retorno = false;

        if (isM) {
            return setFlashOnM();
        }

        if (camera == null)
            return false;

        Camera.Parameters params = camera.getParameters();

        List<String> flashModes = null;
        flashModes = params.getSupportedFlashModes();
        String flashMode = null;

        // Torch keeps the light on continuously and plain flash-on is the fallback. With neither
        // mode, the method returns false without changing the camera.
        if ((flashModes != null) && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            flashMode = Camera.Parameters.FLASH_MODE_TORCH;
        } else if ((flashModes != null) && flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
            flashMode = Camera.Parameters.FLASH_MODE_ON;
        }

        if (flashMode != null) {
            params.setFlashMode(flashMode);
            camera.setParameters(params);
            camera.startPreview();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {

                }
            });

            retorno = true;
        }


        return retorno;
    }

    public boolean setFlashOff()
    {
        if (isM) {
            return setFlashOffM();
        }

        if (camera == null)
            return false;

        Camera.Parameters params = camera.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);

        return true;
    }

    public boolean release()
    {
        if (isM) {
            return releaseM();
        }

        if (camera == null)
            return false;

        camera.stopPreview();
        camera.release();

        if (mSurfaceTexture != null)
            mSurfaceTexture.release();

        mSurfaceTexture = null;
        camera = null;

        return true;
    }

    /**
     * Attaches a preview target to camera: the given surface, or a new SurfaceTexture when surface
     * is null. Preview starts here only for a surface the caller supplied. Returns false if camera
     * is null or attaching throws.
     */
    public boolean initSurFace (SurfaceTexture surface) {

        mSurfaceTexture = surface;

        if (surface == null) {
            mSurfaceTexture = new SurfaceTexture(1);
        }

        try {
            camera.setPreviewTexture(mSurfaceTexture);
        }
        catch (Exception e) {
            return false;
        }


        if (surface != null) {
            camera.startPreview();
        }
        return true;
    }


    private void initM() {

        try {
            mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (mCameraManager != null) {
                mCameraId =  getCameraId();
            }

        } catch (Exception e) {

        }
    }

    /**
     * Only drops the manager and id. The next setFlashOnM finds the manager null and rebuilds both
     * through initM, while setFlashOffM returns false until then.
     */
    public boolean releaseM()
    {
        mCameraManager = null;
        mCameraId = null;

        return true;
    }

    /**
     * Returns the first camera id that reports both a flash and a back-facing lens, or null when
     * none does or the query throws.
     */
    private String getCameraId () {

        if (mCameraManager != null) {
            try {

                String[] CameraIdList = mCameraManager.getCameraIdList();
                for (String id : CameraIdList) {

                    CameraCharacteristics cc = mCameraManager.getCameraCharacteristics(id);
                    Boolean flashAvailable = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    Integer lensFacing = cc.get(CameraCharacteristics.LENS_FACING);

                    if ((flashAvailable != null) && flashAvailable
                            && (lensFacing != null) && (lensFacing == CameraCharacteristics.LENS_FACING_BACK)) {
                        return id;
                    }

                }

            } catch (Exception e) {}
        }

        return null;
    }

    public boolean setFlashOnM()
    {
        if (mCameraManager == null) {
            initM();
        }

        return setFlash(true);
    }

    public boolean setFlashOffM()
    {
        return setFlash(false);
    }

    /**
     * Returns false when no suitable camera was found or when setTorchMode throws.
     */
    public boolean setFlash(boolean flashOn)
    {

        if ((mCameraId == null) || (mCameraManager == null))
            return false;

        try {
            mCameraManager.setTorchMode(mCameraId, flashOn);
            return true;
        } catch (Exception e) {
        }

        return false;
    }


    static public boolean needTocrchPermission () {

        return false;
    }

    public static final boolean DEBUGGABLE = false;
    public static final String TAG="myCamera";
}
