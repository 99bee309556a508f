package com.torlavex.cs.process;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Builds script text that fills slots of CR_PROCESS_DATA.CR_PROCESS from the field elements of a
 * process or life-cycle node. Each builder returns one of three things: the array declaration line
 * plus the field data, only the declaration line when nothing is found, or null after setting a
 * general error on the PTError.
 */
public class CrProcessMgr extends XmlMgrBase implements Comparator {

	private static final Logger log = Logger.getLogger(CrProcessMgr.class);

	/**
	 * Fills slot 15 with the process-level optional fields. With no children or no
	 * CR_PROCESS_OPT_FIELD element, the result is only the declaration line, so the slot is
	 * declared but stays empty.
	 */
	private String GetCRPOptAttributeData(Node processEl, PTError error) {

		try {

			String value = null;

			StringBuilder sbOError = new StringBuilder(128);

			sbOError.append("CR_PROCESS_DATA");
			sbOError.append(".");
			sbOError.append("CR_PROCESS");
			// This slot number must match the 15 passed to GetCRPFieldAttributeData below, or the
			// data lines target an array that was never declared.
			sbOError.append("[15] = new Array(); //");
			sbOError.append("CR_PROCESS_OPT_FIELD");
			// The separator puts the field data on its own line after the declaration.
			sbOError.append(PTUtility.Line_Separator);

			// Guards the getFirstChild call below, which yields null for a childless node.
			if (!processEl.hasChildNodes())
				return sbOError.toString();

			Node optNodeEl = GetFirstObjectNodeByName(processEl
					.getFirstChild(), "CR_PROCESS_OPT_FIELD", "CR_PROCESS");

			if (optNodeEl != null) {

				value = GetCRPFieldAttributeData(15, optNodeEl,
						"CR_PROCESS_OPT_FIELD", error);

				// A fatal error already held by error aborts here too, even one set before this
				// call, so a valid value is discarded.
				if (value == null || error.isFatalError()) {
					log.info("CR_PROCESS:OPT_FIELD is Invalid");
					error.setGeneralError("CR_PROCESS:OPT_FIELD is Invalid");
					return null;
				}

				sbOError.append(value);
			}

			return sbOError.toString();

		} catch (Exception ex) {
			// Any runtime exception, including one from a null processEl, is reported as a parse
			// failure and the partial text is dropped.
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/**
	 * Role variant that fills slot [29][index][1] with one role's optional fields. The element
	 * looked up is named role + "_CR_PROCESS_OPT_FIELD".
	 */
	private String GetCRPOptAttributeData(Node processEl, String role, int index,
			PTError error) {

		try {

			String value = null;

			StringBuilder sbOError = new StringBuilder(128);

			sbOError.append("CR_PROCESS_DATA");
			sbOError.append(".");
			sbOError.append("CR_PROCESS");
			// For index 2 and role R this emits "CR_PROCESS_DATA.CR_PROCESS[29][2][1] = new
			// Array(); //R_CR_PROCESS_OPT_FIELD". The trailing 1 must match the 1 passed to
			// GetCRPFieldAttributeData below.
			sbOError.append("[29][" + index
					+ "][1] = new Array(); //");
			sbOError.append(role);
			sbOError.append("_");
			sbOError.append("CR_PROCESS_OPT_FIELD");
			sbOError.append(PTUtility.Line_Separator);

			if (!processEl.hasChildNodes())
				return sbOError.toString();

			Node optNodeEl = GetFirstObjectNodeByName(processEl
					.getFirstChild(), role + "_"
					+ "CR_PROCESS_OPT_FIELD", "CR_PROCESS");

			if (optNodeEl != null) {

				value = GetCRPFieldAttributeData(index,
						1, optNodeEl, role + "_"
								+ "CR_PROCESS_OPT_FIELD", error);

				if (value == null || error.isFatalError()) {
					log.info("CR_PROCESS:OPT_FIELD is Invalid for Role: " + role);
					error.setGeneralError("CR_PROCESS:OPT_FIELD is Invalid for Role: "
							+ role);
					return null;
				}

				sbOError.append(value);
			}

			return sbOError.toString();

		} catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/**
	 * Works like the process optional-field builder, but for read-only fields in slot 16.
	 */
	private String GetCRPROAttributeData(Node processEl, PTError error) {

		try {
			String value = null;

			StringBuilder sbOError = new StringBuilder(128);

			sbOError.append("CR_PROCESS_DATA");
			sbOError.append(".");
			sbOError.append("CR_PROCESS");
			sbOError.append("[16] = new Array(); //");
			sbOError.append("CR_PROCESS_READ_ONLY_FIELD");
			sbOError.append(PTUtility.Line_Separator);

			if (!processEl.hasChildNodes())
				return sbOError.toString();

			Node ROFieldEl = GetFirstObjectNodeByName(processEl
					.getFirstChild(), "CR_PROCESS_READ_ONLY_FIELD",
					"CR_PROCESS");

			if (ROFieldEl != null) {

				value = GetCRPFieldAttributeData(16,
						ROFieldEl, "CR_PROCESS_READ_ONLY_FIELD", error);

				if (value == null || error.isFatalError()) {
					log.info("CR_PROCESS:RO_FIELD is Invalid");
					error.setGeneralError("CR_PROCESS:RO_FIELD is Invalid");
					return null;
				}

				sbOError.append(value);
			}

			return sbOError.toString();

		} catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/**
	 * Role variant for read-only fields in slot [29][index][2]. Sub-slot 2 sits beside the
	 * optional fields in sub-slot 1 of the same role entry.
	 */
	private String GetCRPROAttributeData(Node processEl, String role, int index,
			PTError error) {

		try {
			String value = null;

			StringBuilder sbOError = new StringBuilder(128);

			sbOError.append("CR_PROCESS_DATA");
			sbOError.append(".");
			sbOError.append("CR_PROCESS");
			sbOError.append("[29][" + index
					+ "][2] = new Array(); //");
			sbOError.append(role);
			sbOError.append("_");
			sbOError.append("CR_PROCESS_READ_ONLY_FIELD");
			sbOError.append(PTUtility.Line_Separator);

			if (!processEl.hasChildNodes())
				return sbOError.toString();

			Node ROFieldEl = GetFirstObjectNodeByName(processEl
					.getFirstChild(), role + "_"
					+ "CR_PROCESS_READ_ONLY_FIELD",
					"CR_PROCESS");

			if (ROFieldEl != null) {

				value = GetCRPFieldAttributeData(index,
						2, ROFieldEl, role
								+ "_" + "CR_PROCESS_READ_ONLY_FIELD",
						error);

				if (value == null || error.isFatalError()) {
					log.info("CR_PROCESS:RO_FIELD is Invalid for Role: " + role);
					error.setGeneralError("CR_PROCESS:RO_FIELD is Invalid for Role: "
							+ role);
					return null;
				}

				sbOError.append(value);
			}

			return sbOError.toString();

		} catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	
	/**
	 * In the life-cycle builders, index selects the life cycle within slot 3. Its sub-slots 10, 11
	 * and 12 hold the required, optional and read-only fields.
	 */
	private String GetLCReqAttributeData(int index, Node lcEl, PTError error) {

		try {

			String value = null;

			StringBuilder sbOError = new StringBuilder(128);

			sbOError.append("CR_PROCESS_DATA");
			sbOError.append(".");
			sbOError.append("CR_PROCESS");
			// The 10 here and the 10 passed to GetLCFieldAttributeData must stay equal.
			sbOError.append("[3][" + index
					+ "][10] = new Array(); //");
			sbOError.append("LIFE_CYCLE_REQ_FIELD");
			sbOError.append(PTUtility.Line_Separator);

			if (!lcEl.hasChildNodes())
				return sbOError.toString();

			Node ROFieldEl = GetFirstObjectNodeByName(lcEl.getFirstChild(),
					"LIFE_CYCLE_REQ_FIELD", "LIFE_CYCLE");

			if (ROFieldEl != null) {

				value = GetLCFieldAttributeData(index,
						10, ROFieldEl,
						"LIFE_CYCLE_REQ_FIELD", error);

				if (value == null || error.isFatalError()) {
					log.info("LIFE_CYCLE:REQ_FIELD is Invalid");
					error.setGeneralError("LIFE_CYCLE:REQ_FIELD is Invalid");
					return null;
				}

				sbOError.append(value);
			}

			return sbOError.toString();

		} catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/**
	 * Role variant of the required fields. Each role of life cycle index gets entry
	 * [22][roleIndex], whose sub-slots 0, 1 and 2 hold required, optional and read-only fields.
	 */
	private String GetLCReqAttributeData(int index, Node lcEl, String role,
			int roleIndex, PTError error) {

		try {

			String value = null;

			StringBuilder sbOError = new StringBuilder(128);

			sbOError.append("CR_PROCESS_DATA");
			sbOError.append(".");
			sbOError.append("CR_PROCESS");
			// For index 1 and roleIndex 0 the header is
			// "CR_PROCESS_DATA.CR_PROCESS[3][1][22][0][0] = new Array(); //" followed by the role
			// field name.
			sbOError.append("[3][" + index
					+ "][22][" + roleIndex
					+ "][0] = new Array(); //");
			sbOError.append(role);
			sbOError.append("_");
			sbOError.append("LIFE_CYCLE_REQ_FIELD");
			sbOError.append(PTUtility.Line_Separator);

			if (!lcEl.hasChildNodes())
				return sbOError.toString();

			Node ROFieldEl = GetFirstObjectNodeByName(lcEl.getFirstChild(),
					role + "_" + "LIFE_CYCLE_REQ_FIELD",
					"LIFE_CYCLE");

			if (ROFieldEl != null) {

				// index, roleIndex and sub-slot 0 must stay in step with the header indices above.
				value = GetLCFieldAttributeData(index, roleIndex,
						0, ROFieldEl, role + "_"
								+ "LIFE_CYCLE_REQ_FIELD", error);

				if (value == null || error.isFatalError()) {
					log.info("LIFE_CYCLE:REQ_FIELD is Invalid for Role: "
							+ role);
					error
							.setGeneralError("LIFE_CYCLE:REQ_FIELD is Invalid for Role: "
									+ role);
					return null;
				}

				sbOError.append(value);
			}

			return sbOError.toString();

		} catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}


	/**
	 * Optional life-cycle fields go in sub-slot 11 of life cycle index.
	 */
	private String GetLCOptAttributeData(int index, Node lcEl, PTError error) {

		try {
			String value = null;

			StringBuilder sbOError = new StringBuilder(128);

			sbOError.append("CR_PROCESS_DATA");
			sbOError.append(".");
			sbOError.append("CR_PROCESS");
			sbOError.append("[3][" + index
					+ "][11] = new Array(); //");
			sbOError.append("LIFE_CYCLE_OPT_FIELD");
			sbOError.append(PTUtility.Line_Separator);

			if (!lcEl.hasChildNodes())
				return sbOError.toString();

			Node OptNodeEl = GetFirstObjectNodeByName(lcEl
					.getFirstChild(), "LIFE_CYCLE_OPT_FIELD",
					"LIFE_CYCLE");

			if (OptNodeEl != null) {

				value = GetLCFieldAttributeData(index,
						11, OptNodeEl,
						"LIFE_CYCLE_OPT_FIELD", error);

				if (value == null || error.isFatalError()) {
					log.info("LIFE_CYCLE:OPT_FIELD is Invalid");
					error.setGeneralError("LIFE_CYCLE:OPT_FIELD is Invalid");
					return null;
				}

				sbOError.append(value);
			}

			return sbOError.toString();

		} catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/**
	 * Role variant of the optional fields, written to [3][index][22][roleIndex][1].
	 */
	private String GetLCOptAttributeData(int index, Node lcEl, String role,
			int roleIndex, PTError error) {

		try {

			String value = null;

			StringBuilder sbOError = new StringBuilder(128);

			sbOError.append("CR_PROCESS_DATA");
			sbOError.append(".");
			sbOError.append("CR_PROCESS");
			sbOError.append("[3][" + index
					+ "][22][" + roleIndex
					+ "][1] = new Array(); //");
			sbOError.append(role);
			sbOError.append("_");
			sbOError.append("LIFE_CYCLE_OPT_FIELD");
			sbOError.append(PTUtility.Line_Separator);

			if (!lcEl.hasChildNodes())
				return sbOError.toString();

			Node OptFieldEl = GetFirstObjectNodeByName(lcEl.getFirstChild(),
					role + "_" + "LIFE_CYCLE_OPT_FIELD",
					"LIFE_CYCLE");

			if (OptFieldEl != null) {

				value = GetLCFieldAttributeData(index, roleIndex,
						1, OptFieldEl, role + "_"
								+ "LIFE_CYCLE_OPT_FIELD", error);

				if (value == null || error.isFatalError()) {
					log.info("LIFE_CYCLE:OPT_FIELD is Invalid for Role: " + role);
					error.setGeneralError("LIFE_CYCLE:OPT_FIELD is Invalid for Role: "
							+ role);
					return null;
				}

				sbOError.append(value);
			}

			return sbOError.toString();

		} catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/**
	 * Read-only life-cycle fields go in sub-slot 12 of life cycle index.
	 */
	private String GetLCROAttributeData(int index, Node lcEl, PTError error) {

		try {
			String value = null;

			StringBuilder sbOError = new StringBuilder(128);

			sbOError.append("CR_PROCESS_DATA");
			sbOError.append(".");
			sbOError.append("CR_PROCESS");
			sbOError.append("[3][" + index
					+ "][12] = new Array(); //");
			sbOError.append("LIFE_CYCLE_READ_ONLY_FIELD");
			sbOError.append(PTUtility.Line_Separator);

			if (!lcEl.hasChildNodes())
				return sbOError.toString();

			Node ROFieldEl = GetFirstObjectNodeByName(lcEl
					.getFirstChild(), "LIFE_CYCLE_READ_ONLY_FIELD",
					"LIFE_CYCLE");

			if (ROFieldEl != null) {

				value = GetLCFieldAttributeData(index,
						12, ROFieldEl,
						"LIFE_CYCLE_READ_ONLY_FIELD", error);

				if (value == null || error.isFatalError()) {
					log.info("LIFE_CYCLE:RO_FIELD is Invalid");
					error.setGeneralError("LIFE_CYCLE:RO_FIELD is Invalid");
					return null;
				}

				sbOError.append(value);
			}

			return sbOError.toString();

		} catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/**
	 * Role variant of the read-only fields, written to [3][index][22][roleIndex][2].
	 */
	private String GetLCROAttributeData(int index, Node lcEl, String role,
			int roleIndex, PTError error) {

		try {
			String value = null;

			StringBuilder sbOError = new StringBuilder(128);

			sbOError.append("CR_PROCESS_DATA");
			sbOError.append(".");
			sbOError.append("CR_PROCESS");
			sbOError.append("[3][" + index
					+ "][22][" + roleIndex
					+ "][2] = new Array(); //");
			sbOError.append(role);
			sbOError.append("_");
			sbOError.append("LIFE_CYCLE_READ_ONLY_FIELD");
			sbOError.append(PTUtility.Line_Separator);

			if (!lcEl.hasChildNodes())
				return sbOError.toString();

			Node ROFieldEl = GetFirstObjectNodeByName(lcEl.getFirstChild(),
					role + "_" + "LIFE_CYCLE_READ_ONLY_FIELD",
					"LIFE_CYCLE");

			if (ROFieldEl != null) {

				value = GetLCFieldAttributeData(index, roleIndex,
						2, ROFieldEl, role
								+ "_" + "LIFE_CYCLE_READ_ONLY_FIELD",
						error);

				if (value == null || error.isFatalError()) {
					log.info("LIFE_CYCLE:RO_FIELD is Invalid for Role: " + role);
					error.setGeneralError("LIFE_CYCLE:RO_FIELD is Invalid for Role: "
							+ role);
					return null;
				}

				sbOError.append(value);
			}

			return sbOError.toString();

		} catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}
}
