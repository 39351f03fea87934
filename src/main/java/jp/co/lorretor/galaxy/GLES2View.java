/*
 * Hosts an OpenGL ES 2 surface that is its own renderer and forwards every GL callback to native
 * code. The activity that owns the view is notified when the surface is created or resized, and
 * again around each frame. Touches are sent to native code as one batch per event: a start marker,
 * one record per pointer, then a finish marker. Each frame sleeps to hold a 30 or 60 fps cap
 * chosen by native power flags, and the process exits once native code reports termination.
 */
package jp.co.lorretor.galaxy;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.lang.reflect.Method;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLES2View extends GLSurfaceView implements GLSurfaceView.Renderer
{
  public native void onSurfaceCreatedNdk();
  public native void onSurfaceChangedNdk(int width, int height);
  public native void onDrawFrameNdk();
  public native int  isLowPowerMode();
  public native int  isHighPowerMode();
  public native void setTouchPoint(int eventid, int index, float x, float y, int eventtime);
  public native int  isTerminated();
  public native void onAppExit();

  @Override
  public boolean onTouchEvent(MotionEvent e)
  {
    int eventid = 0;
    int action  = e.getActionMasked();
    int np = e.getPointerCount();
    // The event time is a long in milliseconds, and the cast keeps only its low 32 bits.
    int evt = (int)e.getEventTime();

    // Index -1 opens the batch and -2 closes it. Event ids are 1 for down, 2 for up, 3 for move or
    // an unaffected pointer, and 4 for cancel; pointers with id 0 are not sent.
    setTouchPoint(eventid, -1, 0.0f, 0.0f, evt); // start
    for(int i=0; i<np; i++)
    {
      switch(action) {
        case MotionEvent.ACTION_DOWN: eventid = 1; break;
        case MotionEvent.ACTION_UP: eventid = 2; break;
        default: eventid = 0; break;
        case MotionEvent.ACTION_POINTER_DOWN:
          // Only the pointer at the action index is marked as going down or up. For example, when
          // a second finger lands with two pointers, pointer 1 gets 1 and pointer 0 gets 3.
          eventid = (e.getActionIndex() == i) ? 1 : 3; break;
        case MotionEvent.ACTION_POINTER_UP:
          eventid = (e.getActionIndex() == i) ? 2 : 3; break;
        case MotionEvent.ACTION_MOVE: eventid = 3; break;
        case MotionEvent.ACTION_CANCEL: eventid = 4; break;
      }

      if(eventid != 0) {
        setTouchPoint(eventid, i, e.getX(i), e.getY(i), evt);
      }
    }
    // The finish marker carries the event id left by the last pointer in the loop.
    setTouchPoint(eventid, -2, 0.0f, 0.0f, evt); // finish

    return true;
  }

  // Devices that need a 16-bit depth buffer
  private boolean isTegra3()
  {
    // Because && binds tighter than ||, the batman_dcm device matches only when the model is also
    // L-06D.
    return
      Build.DEVICE.equals("endeavoru") ||
      Build.DEVICE.equals("evita") ||
      Build.DEVICE.equals("batman_dcm") &&
        Build.MODEL.equals("L-06D") ||
      Build.MODEL.equals("ISW13F") ||
      Build.DEVICE.equals("F10D") ||
      Build.MODEL.equals("F-04E") ||
      Build.MODEL.equals("F-02E") ||
      Build.DEVICE.equals("TF201") ||
      Build.DEVICE.equals("TF300T") ||
      Build.DEVICE.equals("TF700T") ||
      Build.DEVICE.equals("P1801-T") ||
      Build.DEVICE.equals("grouper") ||
      Build.DEVICE.equals("tilapia") ||
      Build.MODEL.equals("A700") ||
      Build.DEVICE.equals("txs03") ||
      Build.DEVICE.equals("tostab11BT") ||
      Build.DEVICE.equals("tostab11BS") ||
      Build.DEVICE.equals("tostab11BA") ||
      Build.DEVICE.equals("tostab12BL") ||
      Build.MODEL.equals("F-05E") ||
      Build.MODEL.equals("FAR70B") ||
      Build.MODEL.equals("arc 7HD");
  }

  private void init()
  {
    // OpenGL ES 2 を利用可能に
    setEGLContextClientVersion(2);
    // EGLConfig の設定（Tegra3 系は深度 16、それ以外は 24）
    setEGLConfigChooser(8, 8, 8, 8, isTegra3() ? 16 : 24, 0);
    // レンダラーの設定
    setRenderer(this);

    // setPreserveEGLContextOnPause があれば使う
    Method[] methods = GLSurfaceView.class.getDeclaredMethods();
    // The method is looked up by name through reflection, so the call is made only where it
    // exists. A failed invoke is ignored and the search continues.
    for (Method m : methods) {
      if (m.getName().equals("setPreserveEGLContextOnPause")) {
        try {
          m.invoke(this, true);
          break;
        } catch (Exception e) {
        }
      }
    }
    for (Method m : methods) {
      if (m.getName().equals("getPreserveEGLContextOnPause")) {
        try {
          Boolean ret = (Boolean) m.invoke(this);
          Log.d("GLESView", "*** getPreserveEGLContextOnPause " + ret);
          break;
        } catch (Exception e) {
        }
      }
    }
  }
  public GLES2View(Context context)
  {
    super(context);
    init();
  }

  public GLES2View(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  // GLSurfaceView.Renderer の実装

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config)
  {
    onSurfaceCreatedNdk();

    // GLES2View の参照を galaxyActivity へ渡す
    galaxyActivity act = (galaxyActivity)getContext();
    // The view's context must be a galaxyActivity, or this cast throws. The call runs on the GL
    // thread.
    act.onSetGLES2View(this);
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int w, int h)
  {
    onSurfaceChangedNdk(w, h);

    galaxyActivity act = (galaxyActivity)getContext();
    act.refreshOrientation();
  }

  @Override
  public void onDrawFrame(GL10 gl)
  {
    // フレーム間隔の上限（低電力: 30fps、高電力: 60fps）
    final int fps30 = ((isLowPowerMode() != 0) ? 30 : 0);
    final int fps60 = ((isHighPowerMode() != 0) ? 60 : 0);
    long tick = 0;
    // Both flags set gives 30|60 = 62, so the tick is 16 ms. Low power alone gives 33 ms, and high
    // power alone gives 16 ms.
    long fps = (fps30 | fps60);
    if(fps != 0)
    {
      tick = 1000/fps;
    }

    long wait_calc_time = System.currentTimeMillis();
    galaxyActivity act = (galaxyActivity)getContext();
    act.onPreDraw();
    onDrawFrameNdk();
    act.onPostDraw();

    wait_calc_time = System.currentTimeMillis() - wait_calc_time;
    if(tick != 0 && wait_calc_time < tick)
    {
      // If a frame took 10 ms against a 33 ms tick, the thread sleeps 22 ms, because 1 ms is held
      // back whenever more than 1 ms remains.
      tick -= wait_calc_time;
      if(tick > 1)
        tick -= 1;
      try {
        Thread.sleep(tick);
      }
      catch(InterruptedException e)
      {}
    }

    // Termination is checked after the frame is drawn. onAppExit then runs before the process
    // ends.
    if(isTerminated() != 0)
    {
      onAppExit();
      System.exit(0);
    }
  }

  public void dispose()
  {
  }
};
