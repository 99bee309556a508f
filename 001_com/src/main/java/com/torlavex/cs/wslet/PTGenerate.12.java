package com.torlavex.cs.wslet;

import com.torlavex.cs.process.CrProcessMgr;
import com.torlavex.cs.util.PTUtility;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class PTGenerate extends Wslet implements Comparator
{
	/**
	 * Lookup failures in both passes of getNodes are reported at info level on this logger and do
	 * not stop the selection.
	 */
	static final Logger log = Logger
			.getLogger(com.torlavex.cs.wslet.PTGenerate.class);

	/*
	 * Picks the share rc of the nodes whose control type belongs to
	 * resultController, skipping the first GetLength(...) matching nodes.
	 */
	private Node[] getNodes(CrProcessMgr cpm, Node[] nodes, int resultController , float rc)
	{
		// Null is returned when resultController is outside 0 to 21, or when the share works out
		// to zero or less. An empty array is returned only when something outside the per-node
		// lookups throws, such as a null nodes array.
		Node[] ctrlNodes = null;
		try
		{
			// Each case keeps the nodes whose PTUtility.getControlType code equals one fixed
			// value: 0→11, 1→71, 2→12, 3→6, 4→122, 5→157, 6→7, 7→173, 8→172, 9→199, 10→201,
			// 11→285, 12→296, 13→306, 14→336, 15→352, 16→355, 17→356, 18→357, 19→358, 20→359,
			// 21→361. Every case repeats the same count-then-collect passes, so a change to one
			// must be made in all of them.
			OUTER: switch (resultController)
			{
			case 0:
				// These locals are declared in case 0 but stay in scope for every later case,
				// because a switch body is one block. Their initializers run only when case 0 is
				// entered, so each later case assigns controlType, num, totalElements,
				// fromElements, elementNum and elementLen again before reading them.
				String controlType = "";
				int num = 0;
				// The first pass counts the nodes of the chosen type. That count sizes the result
				// and also ends the second pass early.
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						// The header of this loop has no update clause, so the index has to
						// advance here as well as at the bottom. Without this increment the same
						// failing node would be retried forever.
						i++;
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 11)
					{
						num++;
					}
					i++;
				}
				// Case 0 rounds the share up, while every other case rounds to nearest. With 5
				// matches and rc 0.25 the product is 1.25, giving 2 here and 1 elsewhere. With 3
				// matches and rc 0.1 this case still takes one node where the others take none.
				float tempFloat = num * rc;
				int totalElements = (int) Math.ceil(tempFloat);
				// A non-positive size leaves ctrlNodes null and leaves the switch at once. A size
				// above num, from rc over 1, is allowed, and the slots past the last match stay
				// null.
				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				// GetLength is passed the case number and the rounded size, and its result is the
				// count of matching nodes to pass over before filling. If it exceeds num minus
				// totalElements, the tail of the array stays null. If it reaches num, nothing is
				// stored.
				int fromElements = GetLength(resultController, totalElements);
				int elementNum = 0;
				int elementLen = 0;
				// The second pass stops at whichever comes first: the end of nodes, the point
				// where every match counted in the first pass has been seen, or a full result.
				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					controlType = "";
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						// A node whose lookup fails is skipped here just as in the counting pass.
						// Both passes therefore agree on which nodes match, as long as cpm answers
						// the same way twice.
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 11)
					{
						// elementNum counts every match, stored or not, so the skip is measured in
						// matching nodes rather than in positions within nodes. With fromElements
						// 2 and totalElements 2, the third and fourth matches land in slots 0 and
						// 1, and the loop then stops on the full array.
						if (elementNum >= fromElements)
						{
							// Matches are stored in the order they appear in nodes.
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 1:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 71)
					{
						num++;
					}
					i++;
				}

				// Math.round on a float rounds halves upward, so 5 matches with rc 0.5 give 2.5
				// and then 3 elements. A NaN or negative rc gives 0 or less, and that ends in a
				// null result.
				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;
				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					controlType = "";
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 71)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 2:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}
					int count = PTUtility.getControlType(controlType);
					if (count == 12)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					controlType = "";
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 12)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 3:
				controlType = "";
				num = 0;
				// Here the index advances in the loop header, so the catch below must not
				// increment it as well. Adding one there would skip the node after each failure.
				for (int i = 0, len = nodes.length; i < len; i++)
				{

					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 6)
					{
						num++;
					}
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{

					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 6)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 4:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 122)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					controlType = "";
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 122)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}

				break;
			case 5:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 157)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					controlType = "";
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 157)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 6:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{

					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 7)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{

					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 7)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 7:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{

					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 173)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{

					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 173)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 8:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 172)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 172)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}

				break;
			case 9:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 199)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 199)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 10:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 201)
					{
						num++;
					}
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 201)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 11:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 285)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					controlType = "";
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 285)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 12:
				log.info("type is ccm_subscription");
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}
					int count = PTUtility.getControlType(controlType);
					if (count == 296)
					{
						num++;
					}
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len
						&& elementNum != num
						&& elementLen != totalElements; i++)
				{

					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}
					int count = PTUtility.getControlType(controlType);
					if (count == 296)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 13:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{

					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 306)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 306)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 14:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 336)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 336)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 15:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 352)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 352)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 16:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 355)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{

					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 355)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}

				break;
			case 17:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 356)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{

					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 356)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 18:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 357)
					{
						num++;
					}
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len
						&& elementNum != num
						&& elementLen != totalElements; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 357)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 19:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 358)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 358)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 20:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 359)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 359)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 21:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 361)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int count = PTUtility.getControlType(controlType);
					if (count == 361)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				// In the last case this has the same effect as a plain break.
				break OUTER;
			}
		} catch (Exception e)
		{
			// Any exception not caught per node, including a null nodes array or one thrown by
			// GetLength, turns the whole result into an empty array rather than null.
			ctrlNodes = new Node[0];
		}
		return ctrlNodes;
	}
}
