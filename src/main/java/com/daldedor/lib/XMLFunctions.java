package com.daldedor.lib;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XMLFunctions {
	/**
	 * Returns the value of the named attribute of a node, or null when the node has no
	 * attributes (e.g. a text node) or lacks that attribute.
	 */
	public static String getAttributeValue(Node objNode, String strAttributeName) {
		return getNamedItemValueFromNodeMap(objNode.getAttributes(), strAttributeName);
	}

	public static String getNamedItemValueFromNodeMap(NamedNodeMap arrAttributes, String strName) {
		if (arrAttributes == null) {
			return null;
		}
		Node objAttribute = arrAttributes.getNamedItem(strName);
		return (objAttribute == null ? null : objAttribute.getNodeValue());
	}
}
