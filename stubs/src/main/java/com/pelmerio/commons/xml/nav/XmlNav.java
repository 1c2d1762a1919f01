// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.xml.nav;

import com.pelmerio.commons.xml.XmlException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Navigates a DOM with XPath; a missing path gives an empty value.
 */
public class XmlNav {

	public interface Handler {
		void handle(XmlNav nav) throws XmlException;
	}

	private final List<Node> nodes;
	private final NamespaceContext ctx;

	private XmlNav(List<Node> nodes, NamespaceContext ctx) {
		this.nodes = nodes;
		this.ctx = ctx;
	}

	public static XmlNav create(Node node, NamespaceContext ctx) {
		return new XmlNav(List.of(node), ctx);
	}

	public XmlNav path(String xpath) throws XPathExpressionException {
		XPath xp = XPathFactory.newInstance().newXPath();
		xp.setNamespaceContext(ctx);
		List<Node> result = new ArrayList<>();
		for(Node n : nodes) {
			NodeList l = (NodeList)xp.evaluate(xpath, n, XPathConstants.NODESET);
			for(int i=0; i<l.getLength(); i++) {
				result.add(l.item(i));
			}
		}
		return new XmlNav(result, ctx);
	}

	public XmlNav get(String name) throws XmlException {
		try {
			return path(name);
		} catch(XPathExpressionException ex) {
			throw new XmlException(ex);
		}
	}

	public String stringValue() {
		return nodes.isEmpty() ? "" : nodes.get(0).getTextContent();
	}

	public void forEach(Handler handler) throws XmlException {
		for(Node n : nodes) {
			handler.handle(create(n, ctx));
		}
	}
}
