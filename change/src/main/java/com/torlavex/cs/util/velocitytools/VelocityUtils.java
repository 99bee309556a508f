package com.torlavex.cs.util.velocitytools;

import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * Renders the Velocity templates of the user interface. The templates are read from
 * wsconfig/templates/pt (for example user_framework/bulk_modify_summary.vm) in UTF-8.
 */
public class VelocityUtils {
	private static final Logger log = Logger.getLogger(VelocityUtils.class);

	private static boolean initialized = false;

	private VelocityUtils() {
	}

	/**
	 * Sets up the Velocity singleton on first use, with the template directory as its file
	 * resource path.
	 */
	private static synchronized void init() throws Exception {
		if (!initialized) {
			String path = PTUtility.getTemplatesDir() + "pt" + File.separator;
			Velocity.setProperty(Velocity.FILE_RESOURCE_LOADER_PATH, path);
			Velocity.setProperty(Velocity.INPUT_ENCODING, "UTF-8");
			// with the server's logs, not in the working directory
			Velocity.setProperty(Velocity.RUNTIME_LOG, PTUtility.getLogDir() + "velocity.log");
			Velocity.init();
			log.info("Velocity templates are read from " + path);
			initialized = true;
		}
	}

	/**
	 * Merges the context into the named template and returns the text. A missing or broken
	 * template is thrown as an unchecked exception.
	 */
	public static String mergeAsString(VelocityContext context, String template) {
		try {
			init();
			StringWriter writer = new StringWriter();
			Velocity.mergeTemplate(template, "UTF-8", context, writer);
			return writer.toString();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Failed to render " + template, e);
		}
	}
}
