// Stand-in for the Android platform's javax.microedition.khronos.egl.EGLContext, whose getEGL() is
// native code Robolectric lacks. Test class path only, ahead of android-all: getEGL() answers a
// display with one config, a GPU that offers what is asked for.
package javax.microedition.khronos.egl;

public abstract class EGLContext {
	private static final EGLDisplay DISPLAY = new EGLDisplay() {};
	private static final EGLConfig CONFIG = new EGLConfig() {};

	private static final EGL10 EGL = new EGL10() {
		public EGLDisplay eglGetDisplay (Object nativeDisplay) {
			return DISPLAY;
		}

		public boolean eglInitialize (EGLDisplay display, int[] version) {
			if (version != null) {
				version[0] = 1;
				version[1] = 4;
			}
			return true;
		}

		public boolean eglChooseConfig (EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count) {
			if (configs != null && size > 0) configs[0] = CONFIG;
			count[0] = 1;
			return true;
		}

		public boolean eglTerminate (EGLDisplay display) {
			return true;
		}
	};

	public static EGL getEGL () {
		return EGL;
	}
}
