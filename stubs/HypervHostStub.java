/*
 * Stand-in for a Hyper-V host's WS-Management service, for tests and the example: not a
 * host and not part of the library. It serves the subset the library's client speaks (Get,
 * Invoke, Enumerate and Pull with the selector and association filters, EnumerateEPR) on a
 * loopback port and keeps the host's instances in memory. The iSCSI target servers it can
 * reach are read from a data file.
 *
 * Start: java stubs/HypervHostStub.java PORT USER PASSWORD [DATA_FILE]
 */
package intel.management.wsman.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class HypervHostStub {

	private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";

	private static final String ADDRESSING = "http://schemas.xmlsoap.org/ws/2004/08/addressing";

	private static final String WSMAN = "http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd";

	private static final String ENUMERATION = "http://schemas.xmlsoap.org/ws/2004/09/enumeration";

	private static final String BINDING = "http://schemas.dmtf.org/wbem/wsman/1/cimbinding.xsd";

	private static final String STORAGE = "root/Microsoft/Windows/Storage";

	private static final String PORTAL_TARGET = "MSFT_iSCSITargetToiSCSITargetPortal";

	private static final String TARGET_SESSION = "MSFT_iSCSITargetToiSCSISession";

	private static final String SESSION_DISK = "MSFT_iSCSISessionToDisk";

	/** Namespace of each class the host serves. */
	private static final Map<String, String> CLASSES = Map.of("Win32_Service", "root/cimv2",
			"Win32_DiskDrive", "root/cimv2", "Msvm_DiskDrive", "root/virtualization/v2",
			"MSFT_iSCSITargetPortal", STORAGE, "MSFT_iSCSITarget", STORAGE, "MSFT_iSCSISession", STORAGE,
			"MSFT_Disk", STORAGE);

	/** An instance; its first property is its key. */
	private record Instance(String cls, Map<String, String> props) {
	}

	private record Link(String association, Instance a, Instance b) {
	}

	private final List<Instance> instances = new ArrayList<>();

	private final List<Link> links = new ArrayList<>();

	private final Map<String, Iterator<String>> enumerations = new HashMap<>();

	/** Node addresses of the targets of each reachable portal, "address:port". */
	private final Map<String, List<String>> portals = new HashMap<>();

	/** Serial number of the disk each target serves. */
	private final Map<String, String> serials = new HashMap<>();

	private final String authorization;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private final HttpServer server;

	private int sessions;

	private volatile long storageDelayMs;

	private HypervHostStub(int port, String user, String password, Path data) throws IOException {
		for (String line : Files.readAllLines(data)) {
			String[] target = line.trim().split("\\s+");
			if (4 == target.length && !target[0].startsWith("#")) {
				portals.computeIfAbsent(target[0] + ":" + target[1], k -> new ArrayList<>()).add(target[2]);
				serials.put(target[2], target[3]);
			}
		}
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		add("Win32_Service", "Name", "MSiSCSI", "State", "Stopped");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// Several threads, so that a delayed answer holds up no other request
		server.setExecutor(executor);
		server.createContext("/wsman", this::handle);
		server.start();
	}

	/** Starts on a loopback port, 0 for a free one; the endpoint is http://localhost:PORT/wsman. */
	public static HypervHostStub start(int port, String user, String password, Path data) throws IOException {
		return new HypervHostStub(port, user, password, data);
	}

	public static void main(String[] args) throws IOException {
		HypervHostStub host = start(Integer.parseInt(args[0]), args[1], args[2],
				Path.of(4 <= args.length ? args[3] : "stubs/iscsi-targets.txt"));
		System.out.println("Hyper-V host stand-in at http://localhost:" + host.port() + "/wsman");
	}

	/** The port it listens on. */
	public int port() {
		return server.getAddress().getPort();
	}

	/** Stops answering. */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Delays the answers for the storage classes. */
	public void setStorageDelayMs(long delayMs) {
		storageDelayMs = delayMs;
	}

	/** Adds an instance from property names and values, its key first. */
	public synchronized Instance add(String cls, String... properties) {
		Instance instance = new Instance(cls, new LinkedHashMap<>());
		for (int i = 0; i < properties.length; i += 2) {
			instance.props.put(properties[i], properties[i + 1]);
		}
		instances.add(instance);
		return instance;
	}

	/** Drops the instances of a class whose property has a value, and their links. */
	public synchronized void drop(String cls, String property, String value) {
		match(cls, Map.of(property, value)).forEach(this::drop);
	}

	private void drop(Instance instance) {
		instances.removeIf(i -> i == instance);
		links.removeIf(l -> l.a == instance || l.b == instance);
	}

	private List<Instance> match(String cls, Map<String, String> selectors) {
		return instances.stream().filter(i -> i.cls.equals(cls)
				&& selectors.entrySet().stream().allMatch(s -> s.getValue().equals(i.props.get(s.getKey())))).toList();
	}

	private List<Instance> linked(Instance from, String association, String cls) {
		List<Instance> found = new ArrayList<>();
		for (Link link : links) {
			Instance other = link.a == from ? link.b : link.b == from ? link.a : null;
			if (link.association.equals(association) && null != other && other.cls.equals(cls)) {
				found.add(other);
			}
		}
		return found;
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			// Only a Basic header equal to the configured user and password passes here, whereas
			// the WinRM service on Windows also negotiates Kerberos and NTLM and has Basic turned
			// off by default.
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"WSMAN\"");
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
				return;
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			body = answer(factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement());
		} catch (Fault fault) {
			status = 500;
			body = "<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>" + fault.subcode
					+ "</s:Value></s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en-US\">"
					+ escape(fault.getMessage()) + "</s:Text></s:Reason></s:Fault>";
		} catch (Exception e) {
			status = 500;
			body = "<s:Fault><s:Code><s:Value>s:Receiver</s:Value></s:Code><s:Reason><s:Text>"
					+ escape(e.toString()) + "</s:Text></s:Reason></s:Fault>";
		}
		byte[] answer = ("<s:Envelope xmlns:s=\"" + SOAP + "\" xmlns:a=\"" + ADDRESSING + "\" xmlns:w=\"" + WSMAN
				+ "\" xmlns:n=\"" + ENUMERATION + "\"><s:Header/><s:Body>" + body + "</s:Body></s:Envelope>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/soap+xml;charset=UTF-8");
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private String answer(Element envelope) throws Exception {
		String action = text(envelope, ADDRESSING, "Action");
		String uri = text(envelope, WSMAN, "ResourceURI");
		Element body = first(envelope, SOAP, "Body");
		Map<String, String> selectors = selectors(first(envelope, SOAP, "Header"));
		String cls = uri.substring(uri.lastIndexOf('/') + 1);
		String namespace = "*".equals(cls) ? selectors.remove("__cimnamespace")
				: uri.substring(uri.indexOf("/wmi/") + 5, uri.lastIndexOf('/'));
		if (STORAGE.equals(namespace)) {
			Thread.sleep(storageDelayMs);
		}
		synchronized (this) {
			if (action.endsWith("enumeration/Pull")) {
				// MaxElements is read with no default, so a Pull that omits it ends in a Receiver
				// fault here, whereas WS-Enumeration treats a missing MaxElements as 1.
				return pull(text(body, ENUMERATION, "EnumerationContext"), Integer.parseInt(text(body, ENUMERATION, "MaxElements")));
			}
			if (!"*".equals(cls) && !namespace.equals(CLASSES.get(cls))) {
				throw new Fault("w:DestinationUnreachable", "No class " + uri);
			}
			if (action.endsWith("transfer/Get")) {
				return xml(find(cls, selectors));
			}
			if (action.endsWith("enumeration/Enumerate")) {
				return enumerate(cls, body);
			}
			if (action.startsWith(uri + "/")) {
				Map<String, String> in = new HashMap<>();
				for (Element parameter : children(children(body).get(0))) {
					in.put(parameter.getLocalName(), parameter.getTextContent());
				}
				return invoke(cls, action.substring(uri.length() + 1), selectors, in);
			}
			// An enumeration Release, like any other action not handled above, gets an
			// ActionNotSupported fault here, whereas WS-Enumeration defines Release to end an
			// enumeration early.
			throw new Fault("w:ActionNotSupported", "No action " + action);
		}
	}

	private Instance find(String cls, Map<String, String> selectors) throws Fault {
		List<Instance> found = match(cls, selectors);
		if (found.isEmpty()) {
			throw new Fault("w:InvalidSelectors", "No " + cls + " with " + selectors);
		}
		return found.get(0);
	}

	private String enumerate(String cls, Element body) throws Fault {
		Element filter = first(body, WSMAN, "Filter");
		List<Instance> found;
		if (null != filter && filter.getAttribute("Dialect").endsWith("associationFilter")) {
			Element object = first(filter, BINDING, "Object");
			String source = text(object, WSMAN, "ResourceURI");
			found = linked(find(source.substring(source.lastIndexOf('/') + 1), selectors(object)),
					text(filter, BINDING, "AssociationClassName"), text(filter, BINDING, "ResultClassName"));
		} else {
			found = match(cls, selectors(filter));
		}
		boolean eprs = "EnumerateEPR".equals(text(body, WSMAN, "EnumerationMode"));
		String context = UUID.randomUUID().toString();
		enumerations.put(context, found.stream().map(i -> eprs ? epr(i) : xml(i)).iterator());
		return "<n:EnumerateResponse><n:EnumerationContext>" + context + "</n:EnumerationContext></n:EnumerateResponse>";
	}

	private String pull(String context, int max) throws Fault {
		Iterator<String> items = enumerations.get(context);
		if (null == items) {
			throw new Fault("n:InvalidEnumerationContext", "No enumeration " + context);
		}
		StringBuilder xml = new StringBuilder("<n:PullResponse><n:EnumerationContext>" + context
				+ "</n:EnumerationContext><n:Items>");
		for (int i = 0; i < max && items.hasNext(); i++) {
			xml.append(items.next());
		}
		xml.append("</n:Items>");
		if (!items.hasNext()) {
			enumerations.remove(context);
			xml.append("<n:EndOfSequence/>");
		}
		return xml.append("</n:PullResponse>").toString();
	}

	private String invoke(String cls, String method, Map<String, String> selectors, Map<String, String> in)
			throws Fault {
		List<Instance> named = selectors.isEmpty() ? List.of() : match(cls, selectors);
		Instance self = named.isEmpty() ? null : named.get(0);
		long result = 1;
		String created = null;
		Instance out = null;
		switch (cls + "." + method) {
		case "Win32_Service.StartService":
			if (null != self) {
				result = "Running".equals(self.props.get("State")) ? 10 : 0;
				self.props.put("State", "Running");
			}
			break;
		case "MSFT_iSCSITargetPortal.New":
			String address = in.get("TargetPortalAddress");
			String port = in.get("TargetPortalPortNumber");
			List<String> nodes = portals.get(address + ":" + port);
			if (null != nodes) {
				List<Instance> known = match(cls, Map.of("TargetPortalAddress", address, "TargetPortalPortNumber", port));
				out = known.isEmpty() ? add(cls, "TargetPortalAddress", address, "TargetPortalPortNumber", port) : known.get(0);
				// Targets are discovered when the portal is added
				for (String node : known.isEmpty() ? nodes : List.<String>of()) {
					links.add(new Link(PORTAL_TARGET, add("MSFT_iSCSITarget", "NodeAddress", node, "IsConnected", "false"), out));
				}
				created = "CreatedTargetPortal";
				result = 0;
			}
			break;
		case "MSFT_iSCSITargetPortal.Remove":
			if (null != self) {
				for (Instance target : linked(self, PORTAL_TARGET, "MSFT_iSCSITarget")) {
					if (!"true".equals(target.props.get("IsConnected"))) {
						drop(target);
					}
				}
				drop(self);
				result = 0;
			}
			break;
		case "MSFT_iSCSITarget.Connect":
			List<Instance> targets = match(cls, Map.of("NodeAddress", String.valueOf(in.get("NodeAddress"))));
			if (!targets.isEmpty()) {
				Instance target = targets.get(0);
				String serial = serials.get(target.props.get("NodeAddress"));
				out = add("MSFT_iSCSISession", "SessionIdentifier", "session-" + ++sessions, "IsConnected", "true");
				links.add(new Link(TARGET_SESSION, target, out));
				long number = 0;
				while (!match("Win32_DiskDrive", Map.of("Index", "" + number)).isEmpty()
						|| !match("MSFT_Disk", Map.of("Number", "" + number)).isEmpty()) {
					number++;
				}
				links.add(new Link(SESSION_DISK, out, add("MSFT_Disk", "ObjectId", "disk-" + number + "-" + serial,
						"Number", "" + number, "SerialNumber", serial)));
				add("Win32_DiskDrive", "DeviceID", "\\\\.\\PHYSICALDRIVE" + number, "Index", "" + number, "SerialNumber", serial);
				add("Msvm_DiskDrive", "DeviceID", "Microsoft:host-disk-" + number, "DriveNumber", "" + number);
				target.props.put("IsConnected", "true");
				created = "CreatediSCSISession";
				result = 0;
			}
			break;
		case "MSFT_iSCSITarget.Disconnect":
			if (null != self) {
				for (Instance session : linked(self, TARGET_SESSION, "MSFT_iSCSISession")) {
					if (null == in.get("SessionIdentifier") || in.get("SessionIdentifier").equals(session.props.get("SessionIdentifier"))) {
						for (Instance disk : linked(session, SESSION_DISK, "MSFT_Disk")) {
							drop("Win32_DiskDrive", "Index", disk.props.get("Number"));
							drop("Msvm_DiskDrive", "DriveNumber", disk.props.get("Number"));
							drop(disk);
						}
						drop(session);
					}
				}
				self.props.put("IsConnected", String.valueOf(!linked(self, TARGET_SESSION, "MSFT_iSCSISession").isEmpty()));
				result = 0;
			}
			break;
		case "MSFT_iSCSITarget.Update":
			result = null == self ? 1 : 0;
			break;
		default:
			throw new Fault("w:ActionNotSupported", "No method " + method + " of " + cls);
		}
		StringBuilder xml = new StringBuilder("<p:" + method + "_OUTPUT xmlns:p=\"" + uri(cls) + "\">");
		if (null != created) {
			xml.append("<p:").append(created).append('>').append(properties(out)).append("</p:").append(created).append('>');
		}
		return xml.append("<p:ReturnValue>").append(result).append("</p:ReturnValue></p:").append(method).append("_OUTPUT>").toString();
	}

	private static String uri(String cls) {
		return "http://schemas.microsoft.com/wbem/wsman/1/wmi/" + CLASSES.get(cls) + "/" + cls;
	}

	private static String xml(Instance instance) {
		return "<p:" + instance.cls + " xmlns:p=\"" + uri(instance.cls) + "\">" + properties(instance) + "</p:" + instance.cls + ">";
	}

	private static String properties(Instance instance) {
		StringBuilder xml = new StringBuilder();
		instance.props.forEach((name, value) -> xml.append("<p:").append(name).append('>').append(escape(value))
				.append("</p:").append(name).append('>'));
		return xml.toString();
	}

	/** A reference that carries the instance's key, by which Get finds it again. */
	private static String epr(Instance instance) {
		Map.Entry<String, String> key = instance.props.entrySet().iterator().next();
		return "<a:EndpointReference><a:Address>" + ADDRESSING + "/role/anonymous</a:Address><a:ReferenceParameters>"
				+ "<w:ResourceURI>" + uri(instance.cls) + "</w:ResourceURI><w:SelectorSet><w:Selector Name=\""
				+ key.getKey() + "\">" + escape(key.getValue()) + "</w:Selector></w:SelectorSet></a:ReferenceParameters>"
				+ "</a:EndpointReference>";
	}

	private static Map<String, String> selectors(Element scope) {
		Map<String, String> selectors = new HashMap<>();
		for (Element selector : children(first(scope, WSMAN, "SelectorSet"))) {
			selectors.put(selector.getAttribute("Name"), selector.getTextContent());
		}
		return selectors;
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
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

	/** A SOAP fault with a subcode. */
	private static final class Fault extends Exception {

		private static final long serialVersionUID = 1L;

		private final String subcode;

		Fault(String subcode, String reason) {
			super(reason);
			this.subcode = subcode;
		}
	}
}
