package com.torberel.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Listens for close button clicking on the 'Manage Projects' window
 * to close the manage projects.
 */
class ProjectsWindowListener extends WindowAdapter {

		private final ManageProjects owner;

		ProjectsWindowListener(ManageProjects projects) {
			owner = projects;
		}

		/**
		 * Delegates to ManageProjects.close so closing the window runs the same path as its own
		 * close.
		 */
		public void windowClosing(WindowEvent e) {
			owner.close();
		}
	}
