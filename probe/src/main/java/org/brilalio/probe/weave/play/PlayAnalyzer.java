package org.brilalio.probe.weave.play;

/**
 * Detects a Play application by whether its class loader can load play.Play, and gives access to
 * class bytecode through Play's own class registry.
 */
public class PlayAnalyzer {

	private Class<?> playClass;
	private boolean isPlay;
	private ClassLoader loader;

	public PlayAnalyzer(ClassLoader loader) {

		try {

			// The loader is kept only when Play is present, so getClassPath must be called only
			// when isPlay() is true.
			playClass = loader.loadClass("play.Play");
			this.loader = loader;
			isPlay = true;

		} catch (ClassNotFoundException e) {
			isPlay = false;
		}

	}

	public boolean isPlay() {
		return isPlay;
	}

	/**
	 * Loads the bytecode of a class of the Play application, compiling it
	 * through Play when it is not compiled yet.
	 * 
	 * @param classname
	 * 
	 * @return the bytecode of the class
	 * @throws Exception
	 */
	public byte[] getClassPath(String classname) throws Exception {

		Object playClasses = playClass.getField("classes").get(null);

		// Loading the class first makes it known to Play before its application class entry is
		// looked up.
		loader.loadClass(classname);

		Object appClass = playClasses.getClass().getMethod("getApplicationClass", String.class).invoke(playClasses,
				classname);

		byte[] bytecode = (byte[]) appClass.getClass().getField("javaByteCode").get(appClass);

		// When Play holds no bytecode yet the class is compiled through Play; a null result from
		// that as well is an error.
		if (bytecode == null) {

			bytecode = (byte[]) appClass.getClass().getMethod("compile").invoke(appClass);

			if (bytecode == null) {

				throw new Exception("problème lors du chargement d'une classe par Play!");

			}

		}

		return bytecode;

	}

}
