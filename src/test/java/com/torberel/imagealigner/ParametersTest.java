package com.torberel.imagealigner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torberel.client.registration.TempHome;
import com.torberel.imagealigner.exec.ExecutableProxy;
import com.torberel.utils.SystemPreferences;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Image Aligner's classes make their folders under the TorbeRel home when they load, so these
 * run in a temporary home (see TempHome).
 */
public class ParametersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The argument vector of a montage, as the Start button has ExecutableProxy build it: the
	 * executable, then each argument's parameters in order, the tool last, and the pairs that
	 * montage and photographic images exclude removed with their values.
	 */
	@Test
	public void montageArgumentVector() throws Exception {
		TempHome.run(tmp.newFolder("home"), Montage.class);
	}

	public static class Montage implements Callable {
		public Object call() throws Exception {
			File dir = new File(System.getProperty("user.home"), "work");
			InputFileInfo in = new InputFileInfo(ImageType.PHOTOGRAPHIC, dir,
					new String[] { "a.jpg", "b c.jpg" }, "a.jpg");
			Options op = new Options.Builder().useRemoveMotion(true).useNoBlend(true).maxLinearDim(2000).build();
			OutputFileInfo out = new OutputFileInfo(dir, "", "LP-DA", "JPG");

			ExecutableProxy proxy = (ExecutableProxy) ExecutableProxy.getInstance();
			Field tool = ExecutableProxy.class.getDeclaredField("currentTool");
			tool.setAccessible(true);
			tool.set(proxy, Tool.MONTAGE);
			List args = trimmed(proxy.buildCommandArray(
					Arrays.asList(new Object[] { in, op, out, MagicGenerator.getInstance() })).toStringArray());

			String exec = SystemPreferences.isWindows ? "\"" + ExecutableProxy.EXEC_PATH + "\"" : ExecutableProxy.EXEC_PATH;
			String listFile = (String) args.get(1);
			String magic = (String) args.get(args.indexOf("-magic") + 1);
			assertEquals(Arrays.asList(new String[] { exec, listFile, "-target", "a.jpg", "-layout", "0",
					"-dyn_range", "0", "-no_distortion", "false", "-min_crop_pcnt", "100", "-max_linear", "2000",
					"-dir", dir.getAbsolutePath(), "-prefix", "LP-DA", "-magic", magic, "-tool", "0" }), args);
			assertEquals(new File(dir, new File(listFile).getName()), new File(listFile));
			return null;
		}
	}

	/**
	 * align, hdr and remover have no tool: the vector ends with the arguments' parameters.
	 */
	@Test
	public void argumentVectorWithoutTool() throws Exception {
		TempHome.run(tmp.newFolder("home"), NoTool.class);
	}

	public static class NoTool implements Callable {
		public Object call() throws Exception {
			File dir = new File(System.getProperty("user.home"), "work");
			OutputFileInfo out = new OutputFileInfo(dir, "", "LP-DA", "JPG");
			List args = trimmed(((ExecutableProxy) ExecutableProxy.getInstance())
					.buildCommandArray(Arrays.asList(new Object[] { out })).toStringArray());
			assertEquals(Arrays.asList(new String[] { "-dir", dir.getAbsolutePath(), "-prefix", "LP-DA" }),
					args.subList(1, args.size()));
			return null;
		}
	}

	/**
	 * Without the executable the registration check says not valid instead of failing.
	 */
	@Test
	public void missingExecutableIsNotValid() throws Exception {
		TempHome.run(tmp.newFolder("home"), Missing.class);
	}

	public static class Missing implements Callable {
		public Object call() throws Exception {
			assertFalse(Util.isFunctional());
			assertFalse(Util.isValid());
			return null;
		}
	}

	/**
	 * Removing by name takes every parameter of that name with its value and keeps the order of
	 * the rest, as Parameter.main shows.
	 */
	@Test
	public void removeTakesNamedPairsAndKeepsOrder() {
		Parameters p = new Parameters();
		p.addParam(new Parameter.Builder("param1").build());
		p.addParam(new Parameter.Builder("p2").value("v2").quoteValue("\"").build());
		p.addParams(new Parameters().addParam(new Parameter.Builder("p3").value("v3").build())
				.addParam(new Parameter.Builder("p2").value(5).build()));
		p.removeParams(new String[] { "p2", "absent" });
		assertEquals(Arrays.asList(new String[] { "param1", "p3", "v3" }), Arrays.asList(p.toStringArray()));
		assertEquals("param1 p3 v3", p.toString());
		assertEquals(0, new Parameters().toStringArray().length);
	}

	private static List trimmed(String[] args) {
		List list = new ArrayList();
		for (int i = 0; i < args.length; i++)
			list.add(args[i].trim());
		return list;
	}
}
