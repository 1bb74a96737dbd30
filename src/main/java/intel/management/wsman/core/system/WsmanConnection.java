package intel.management.wsman.core.system;

import intel.management.wsman.constants.HypervTypes;
import intel.management.wsman.core.exception.LookupDeadlineExpiredException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * WS-Management client of a Hyper-V host: SOAP 1.2 over HTTP with Basic authentication.
 *
 * Disk lookups bound their requests per thread: a budget gives each request a timeout and
 * retries, a deadline cuts the timeout short and stops requests once it has passed.
 */
public class WsmanConnection {

	private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";

	private static final String ADDRESSING = "http://schemas.xmlsoap.org/ws/2004/08/addressing";

	private static final String WSMAN = "http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd";

	private static final String ENUMERATION = "http://schemas.xmlsoap.org/ws/2004/09/enumeration";

	private static final String ANONYMOUS = ADDRESSING + "/role/anonymous";

	/** Resource URI of an association query, whose namespace is a selector. */
	private static final String ALL_CLASSES = "http://schemas.dmtf.org/wbem/wscim/1/*";

	private static final ThreadLocal<Lookup> LOOKUP = ThreadLocal.withInitial(Lookup::new);

	private final String url;

	private final String authorization;

	/**
	 * @param url endpoint, such as http://host:5985/wsman
	 * @param user user name
	 * @param password password
	 */
	public WsmanConnection(String url, String user, String password) {
		this.url = url;
		this.authorization = "Basic " + Base64.getEncoder()
				.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @param type a class of the host
	 * @return a reference to the class, to which selectors name an instance
	 */
	public ManagedReference newReference(HypervTypes.WmiClass<?> type) {
		return new ManagedReference(this, type.resourceUri);
	}

	/**
	 * Instances of the reference's class whose properties equal its selectors, which travel
	 * as a selector filter.
	 * @param query class and selectors
	 * @return the instances
	 * @throws WsmanException on failure
	 * @throws InterruptedException when the thread was interrupted before a request was sent
	 */
	public List<ManagedInstance> enumerate(ManagedReference query) throws WsmanException, InterruptedException {
		String filter = query.getSelectors().isEmpty() ? ""
				: "<w:Filter Dialect=\"http://schemas.dmtf.org/wbem/wsman/1/wsman/SelectorFilter\">"
						+ selectorSet(query.getSelectors()) + "</w:Filter>";
		List<ManagedInstance> result = new ArrayList<>();
		for (Element item : enumerate(query.getResourceUri(), Map.of(), filter)) {
			result.add(toInstance(item));
		}
		return result;
	}

	/**
	 * References to the instances of a class linked to a source instance through an association.
	 * @param namespace namespace of the classes
	 * @param source the source instance
	 * @param associationClass association class name
	 * @param resultClass class name of the linked instances
	 * @return references whose get() fetches each linked instance
	 * @throws WsmanException on failure
	 * @throws InterruptedException when the thread was interrupted before a request was sent
	 */
	public List<ManagedReference> enumerateAssociated(String namespace, ManagedReference source,
			String associationClass, String resultClass) throws WsmanException, InterruptedException {
		String filter = "<w:EnumerationMode>EnumerateEPR</w:EnumerationMode>"
				+ "<w:Filter Dialect=\"http://schemas.dmtf.org/wbem/wsman/1/cimbinding/associationFilter\">"
				+ "<b:AssociatedInstances xmlns:b=\"http://schemas.dmtf.org/wbem/wsman/1/cimbinding.xsd\">"
				+ "<b:Object><a:Address>" + ANONYMOUS + "</a:Address><a:ReferenceParameters><w:ResourceURI>"
				+ escape(source.getResourceUri()) + "</w:ResourceURI>" + selectorSet(source.getSelectors())
				+ "</a:ReferenceParameters></b:Object><b:AssociationClassName>" + escape(associationClass)
				+ "</b:AssociationClassName><b:ResultClassName>" + escape(resultClass)
				+ "</b:ResultClassName></b:AssociatedInstances></w:Filter>";
		List<ManagedReference> result = new ArrayList<>();
		for (Element epr : enumerate(ALL_CLASSES, Map.of("__cimnamespace", namespace), filter)) {
			ManagedReference reference = new ManagedReference(this, text(epr, WSMAN, "ResourceURI"));
			for (Element selector : children(first(epr, WSMAN, "SelectorSet"))) {
				reference.addSelector(selector.getAttribute("Name"), selector.getTextContent());
			}
			result.add(reference);
		}
		return result;
	}

	ManagedInstance get(ManagedReference reference) throws WsmanException, InterruptedException {
		return toInstance(payload(send("http://schemas.xmlsoap.org/ws/2004/09/transfer/Get",
				reference.getResourceUri(), reference.getSelectors(), "")));
	}

	ManagedInstance invoke(ManagedReference reference, ManagedInstance input) throws WsmanException, InterruptedException {
		String element = input.getName();
		StringBuilder body = new StringBuilder("<p:").append(element).append(" xmlns:p=\"")
				.append(escape(reference.getResourceUri())).append("\">");
		for (Map.Entry<String, Object> property : input.getProperties().entrySet()) {
			body.append("<p:").append(property.getKey()).append('>').append(escape(property.getValue()))
					.append("</p:").append(property.getKey()).append('>');
		}
		body.append("</p:").append(element).append('>');
		String action = reference.getResourceUri() + "/" + element.replaceFirst("_INPUT$", "");
		return toInstance(payload(send(action, reference.getResourceUri(), reference.getSelectors(), body.toString())));
	}

	/** Enumerate, then Pull until the end of the sequence. */
	private List<Element> enumerate(String uri, Map<String, Object> selectors, String filter)
			throws WsmanException, InterruptedException {
		Element answer = send(ENUMERATION + "/Enumerate", uri, selectors, "<n:Enumerate>" + filter + "</n:Enumerate>");
		String context = text(answer, ENUMERATION, "EnumerationContext");
		List<Element> items = new ArrayList<>();
		while (null != context) {
			answer = send(ENUMERATION + "/Pull", uri, selectors, "<n:Pull><n:EnumerationContext>" + escape(context)
					+ "</n:EnumerationContext><n:MaxElements>32</n:MaxElements></n:Pull>");
			items.addAll(children(first(answer, ENUMERATION, "Items")));
			context = null == first(answer, ENUMERATION, "EndOfSequence") ? text(answer, ENUMERATION, "EnumerationContext") : null;
		}
		return items;
	}

	/** Sends a request within the thread's lookup budget and deadline; returns the answer's body. */
	private Element send(String action, String uri, Map<String, Object> selectors, String body)
			throws WsmanException, InterruptedException {
		Lookup lookup = LOOKUP.get();
		IOException failure = null;
		for (int attempt = 0;; attempt++) {
			// The flag stays set, so that callers see the interrupt through any wrapping
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException("Interrupted before sending " + action);
			}
			Integer allowance = null;
			long left = Long.MAX_VALUE;
			if (null != lookup.timeoutMs) {
				left = null == lookup.deadlineMs ? Long.MAX_VALUE : lookup.deadlineMs - System.currentTimeMillis();
				if (0 >= left) {
					throw new LookupDeadlineExpiredException("Lookup deadline passed, not sent: " + action, failure);
				}
				allowance = (int) Math.min(lookup.timeoutMs, left);
				lookup.lastAllowanceMs = allowance;
			}
			try {
				return post(action, uri, selectors, body, allowance);
			} catch (IOException e) {
				// The deadline, not the budget, cut this request short
				if (e instanceof SocketTimeoutException && null != allowance && allowance == left) {
					throw new LookupDeadlineExpiredException("Lookup deadline passed during " + action, e);
				}
				if (null == lookup.timeoutMs || attempt >= lookup.retries) {
					throw new WsmanException(action + " failed: " + e, e);
				}
				failure = e;
			}
		}
	}

	private Element post(String action, String uri, Map<String, Object> selectors, String body, Integer allowance)
			throws IOException, WsmanException {
		StringBuilder envelope = new StringBuilder("<s:Envelope xmlns:s=\"" + SOAP + "\" xmlns:a=\"" + ADDRESSING
				+ "\" xmlns:w=\"" + WSMAN + "\" xmlns:n=\"" + ENUMERATION + "\"><s:Header><a:To>" + escape(url)
				+ "</a:To><w:ResourceURI s:mustUnderstand=\"true\">" + escape(uri) + "</w:ResourceURI><a:ReplyTo>"
				+ "<a:Address s:mustUnderstand=\"true\">" + ANONYMOUS + "</a:Address></a:ReplyTo>"
				+ "<a:Action s:mustUnderstand=\"true\">" + escape(action) + "</a:Action>"
				+ "<w:MaxEnvelopeSize s:mustUnderstand=\"true\">512000</w:MaxEnvelopeSize><a:MessageID>uuid:"
				+ UUID.randomUUID() + "</a:MessageID>");
		if (null != allowance) {
			envelope.append(String.format("<w:OperationTimeout>PT%d.%03dS</w:OperationTimeout>",
					allowance / 1000, allowance % 1000));
		}
		if (!selectors.isEmpty()) {
			envelope.append(selectorSet(selectors));
		}
		envelope.append("</s:Header><s:Body>").append(body).append("</s:Body></s:Envelope>");

		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		// Without a budget, requests wait for their answer
		http.setConnectTimeout(null == allowance ? 0 : allowance);
		http.setReadTimeout(null == allowance ? 0 : allowance);
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/soap+xml;charset=UTF-8");
		http.setRequestProperty("Authorization", authorization);
		try (OutputStream out = http.getOutputStream()) {
			out.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
		}
		int status = http.getResponseCode();
		Element answer = null;
		try (InputStream in = 400 <= status ? http.getErrorStream() : http.getInputStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			answer = null == in ? null : factory.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Not XML, such as the empty answer to a failed authentication
		}
		Element fault = null == answer ? null : first(answer, SOAP, "Fault");
		if (null != fault) {
			throw new WsmanException(faultMessage(fault));
		}
		if (200 != status || null == answer) {
			throw new WsmanException("HTTP " + status + " for " + action);
		}
		return first(answer, SOAP, "Body");
	}

	/** Subcode, reason and WSManFault code of a SOAP fault. */
	private static String faultMessage(Element fault) {
		Element subcode = first(fault, SOAP, "Subcode");
		Element value = first(null == subcode ? fault : subcode, SOAP, "Value");
		String code = value.getTextContent().trim();
		int colon = code.indexOf(':');
		// A WS-Management subcode is written wsman:<Name>, whatever prefix the host chose
		if (0 < colon && WSMAN.equals(value.lookupNamespaceURI(code.substring(0, colon)))) {
			code = "wsman:" + code.substring(colon + 1);
		}
		StringBuilder message = new StringBuilder(code).append(": ").append(text(fault, SOAP, "Text"));
		Element detail = first(fault, "http://schemas.microsoft.com/wbem/wsman/1/wsmanfault", "WSManFault");
		if (null != detail) {
			message.append(" (WSManFault Code ").append(detail.getAttribute("Code")).append(')');
		}
		return message.toString();
	}

	private static Element payload(Element body) throws WsmanException {
		List<Element> content = children(body);
		if (content.isEmpty()) {
			throw new WsmanException("Empty answer");
		}
		return content.get(0);
	}

	/** An instance from its element: nil is null, an element with elements a nested instance. */
	private static ManagedInstance toInstance(Element element) {
		ManagedInstance instance = new ManagedInstance(element.getLocalName());
		for (Element property : children(element)) {
			Object value = property.getTextContent();
			if ("true".equals(property.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))) {
				value = null;
			} else if (!children(property).isEmpty()) {
				value = toInstance(property);
			}
			instance.addProperty(property.getLocalName(), value);
		}
		return instance;
	}

	private static String selectorSet(Map<String, Object> selectors) {
		StringBuilder set = new StringBuilder("<w:SelectorSet>");
		for (Map.Entry<String, Object> selector : selectors.entrySet()) {
			set.append("<w:Selector Name=\"").append(escape(selector.getKey())).append("\">")
					.append(escape(selector.getValue())).append("</w:Selector>");
		}
		return set.append("</w:SelectorSet>").toString();
	}

	private static String escape(Object value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	private static Element first(Element scope, String namespace, String name) {
		return null == scope ? null : (Element) scope.getElementsByTagNameNS(namespace, name).item(0);
	}

	private static String text(Element scope, String namespace, String name) {
		Element element = first(scope, namespace, name);
		return null == element ? null : element.getTextContent().trim();
	}

	private static List<Element> children(Element parent) {
		List<Element> elements = new ArrayList<>();
		for (Node node = null == parent ? null : parent.getFirstChild(); null != node; node = node.getNextSibling()) {
			if (node instanceof Element) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	/**
	 * Gives each request of this thread a timeout and retries, until cleared.
	 * @param timeoutMs timeout of a request, in ms
	 * @param retries how often a failed request is sent again while time is left
	 */
	public static void setLookupBudget(int timeoutMs, int retries) {
		Lookup lookup = LOOKUP.get();
		lookup.timeoutMs = timeoutMs;
		lookup.retries = retries;
		lookup.lastAllowanceMs = null;
	}

	/** Requests of this thread have no timeout again. */
	public static void clearLookupBudget() {
		LOOKUP.get().timeoutMs = null;
		LOOKUP.get().lastAllowanceMs = null;
	}

	/**
	 * Cuts the budgeted requests of this thread short at a deadline; none is sent after it.
	 * @param epochMs the deadline, in ms from the epoch; null for none
	 */
	public static void applyLookupDeadline(Long epochMs) {
		LOOKUP.get().deadlineMs = epochMs;
	}

	/** Requests of this thread have no deadline again. */
	public static void clearLookupDeadline() {
		applyLookupDeadline(null);
	}

	/**
	 * @return the allowance, in ms, of the last request this thread sent under a budget;
	 *         null when there was none
	 */
	public static Integer lastRequestAllowanceMs() {
		return LOOKUP.get().lastAllowanceMs;
	}

	/** Lookup budget and deadline of one thread. */
	private static final class Lookup {

		private Integer timeoutMs;

		private int retries;

		private Long deadlineMs;

		private Integer lastAllowanceMs;
	}
}
