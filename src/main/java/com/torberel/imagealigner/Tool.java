package com.torberel.imagealigner;

import com.torberel.core.utils.EnumType;
import com.torberel.imagealigner.view.OptionsPanel;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * 
 *	abstract class which represents a particular tool to be used by the image aligner
 *
 *
 */
public abstract class Tool 
	extends EnumType
	implements CommandLineArgument, ParameterRemover {

	public static final String COMMAND = "-tool ";
	
	private String[] excludedParameters;

	/**
	 * Private constructor: only the anonymous subclasses declared inside Tool, such as MONTAGE,
	 * can create instances, so the set of tools is fixed here.
	 */
	private Tool(int value, String description, String[] invalidParams) {
		super(value, description, Tool.class);
		
		this.excludedParameters = invalidParams;
	}

	public abstract void updateUI(OptionsPanel op);
	
	/**
	 * executes the tool through the specified proxy to the executable
	 * @param pro
	 * @param info
	 * @param op
	 * @param outputInfo
	 * @return
	 */
	public abstract ReturnCode execute(NativeProxy pro, InputFileInfo info, Options op, OutputFileInfo outputInfo);
	
	/**
	 * Choosing montage strips "-remove_motion" and "-crop" from the parameters, each together with
	 * its argument, through excludeParameters.
	 */
	public static final Tool MONTAGE 	= new Tool (0, "Montage", new String[] {"-remove_motion", "-crop"}) {

		public void updateUI(OptionsPanel op) {
			op.showMontageOptions();
		}

		/**
		 * executes the montage command from the given proxy
		 * @param pro
		 * @param info
		 * @param op
		 * @param outputInfo
		 * @return
		 */
		public ReturnCode execute(NativeProxy pro, InputFileInfo info, Options op, OutputFileInfo outputInfo) {
			return pro.montage(info, op, outputInfo);
		}
	};
	
	public Parameters getParameters() {
		// Emits "-tool " followed by the inherited value; for MONTAGE that value is 0 as passed to
		// the constructor.
		return (new Parameters()).addParam(new Parameter.Builder(COMMAND).value(value).build());
	}

	public Parameters excludeParameters(Parameters params) {
		return params.removeParams(this.excludedParameters);
	}
	
	/**
	 * displays a "not implemented" message on the user interface
	 *
	 */
	public static void showMessage() {
		// The dialog is queued on the Swing event thread, so this may be called from any thread
		// and returns before the dialog appears.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(null, "This tool is currently not implemented");
			}
		});
	}
	
}
