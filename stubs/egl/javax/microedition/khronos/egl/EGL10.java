// Stand-in for the EGL 1.0 interface of the Android platform (javax.microedition.khronos.egl.EGL10),
// whose implementation is native code Robolectric lacks. Test class path only, ahead of android-all;
// it holds just what libGDX's AndroidApplication.initialize calls (AndroidGraphics.checkGL20).
package javax.microedition.khronos.egl;

public interface EGL10 extends EGL {
	Object EGL_DEFAULT_DISPLAY = new Object();

	EGLDisplay eglGetDisplay (Object nativeDisplay);

	boolean eglInitialize (EGLDisplay display, int[] version);

	boolean eglChooseConfig (EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count);

	boolean eglTerminate (EGLDisplay display);
}
