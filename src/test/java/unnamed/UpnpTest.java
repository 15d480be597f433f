package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.control.ActionListener;
import org.junit.Test;

/**
 * Job 5: UPnP port mapping through CyberLink.  No gateway answers here, so a
 * CyberLink device plays one on this machine: when it announces itself the
 * local peer reads its external address and maps its external port; the
 * gateway answers the first mapping with conflict 718 (a port another program
 * holds), so the next port is mapped.
 */
public class UpnpTest {

	private static final String WAN_IP = "urn:schemas-upnp-org:service:WANIPConnection:1";

	@Test
	public void mapsThePortThroughAGatewayAfterAConflict() throws Exception {
		SpinTestSupport.setUp();
		FileWriter user = new FileWriter(new File(SpinTestSupport.dataDir, "user.properties"), true);
		// the gateway's bye-bye before its alive must not hold the alive back for the lease time
		user.write("spin.upnp.enable=true\nspin.upnp.cacheOverride=1\n");
		user.close();
		PeerTestSupport.startLocalPeer("upnp@example.com");
		LocalPeer local = LocalPeer.getInstance();

		final Vector mappings = new Vector();
		Device gateway = new Device();
		gateway.loadDescription(description());
		gateway.getDeviceList().getDevice(0).getDeviceList().getDevice(0).getService(WAN_IP).loadSCPD(scpd());
		gateway.setHTTPPort(SpinTestSupport.freePort());
		gateway.setActionListener(new ActionListener() {
			public boolean actionControlReceived(Action action) {
				if (action.getName().equals("GetExternalIPAddress")) {
					action.setArgumentValue("NewExternalIPAddress", "198.51.100.7");
					return true;
				}
				if (action.getName().equals("AddPortMapping")) {
					mappings.add(action.getArgumentValue("NewExternalPort") + " " + action.getArgumentValue("NewInternalClient") + ":"
							+ action.getArgumentValue("NewInternalPort") + " " + action.getArgumentValue("NewPortMappingDescription"));
					if (mappings.size() == 1) {
						action.setStatus(718, "ConflictInMappingEntry");
						return false;
					}
					return true;
				}
				if (action.getName().equals("GetSpecificPortMappingEntry")) { // held by another program
					action.setArgumentValue("NewInternalPort", "80");
					action.setArgumentValue("NewInternalClient", "192.168.1.9");
					action.setArgumentValue("NewEnabled", "1");
					action.setArgumentValue("NewPortMappingDescription", "other program");
					action.setArgumentValue("NewLeaseDuration", "0");
					return true;
				}
				return false;
			}
		}, true);
		assertTrue(gateway.start());
		try {
			for (int i = 0; i < 40 && mappings.size() < 2; i++)
				Thread.sleep(500);
			int port = local.getExternalPort();
			String client = local.getLocation().getHostAddress() + ":" + port + " SPIN " + local.getPeerId();
			assertEquals(2, mappings.size());
			assertEquals(port + " " + client, mappings.get(0));
			assertEquals((port + 1) + " " + client, mappings.get(1));
		} finally {
			gateway.stop();
		}
	}

	private static String device(String type, String udn, String inner) {
		return "<device><deviceType>urn:schemas-upnp-org:device:" + type + ":1</deviceType><friendlyName>" + type
				+ "</friendlyName><manufacturer>test</manufacturer><modelName>test</modelName><UDN>uuid:spin-test-" + udn
				+ "</UDN>" + inner + "</device>";
	}

	private static String description() {
		String service = "<serviceList><service><serviceType>" + WAN_IP + "</serviceType><serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId>"
				+ "<SCPDURL>/wanip.xml</SCPDURL><controlURL>/control</controlURL><eventSubURL>/event</eventSubURL></service></serviceList>";
		return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
				+ device("InternetGatewayDevice", "igd", "<deviceList>" + device("WANDevice", "wan", "<deviceList>"
						+ device("WANConnectionDevice", "wanconn", service) + "</deviceList>") + "</deviceList>")
				+ "</root>";
	}

	private static String action(String name, String[] in, String[] out) {
		StringBuffer xml = new StringBuffer("<action><name>" + name + "</name><argumentList>");
		for (int i = 0; i < in.length; i++)
			xml.append("<argument><name>" + in[i] + "</name><direction>in</direction><relatedStateVariable>V</relatedStateVariable></argument>");
		for (int i = 0; i < out.length; i++)
			xml.append("<argument><name>" + out[i] + "</name><direction>out</direction><relatedStateVariable>V</relatedStateVariable></argument>");
		return xml.append("</argumentList></action>").toString();
	}

	private static String scpd() {
		String[] key = { "NewRemoteHost", "NewExternalPort", "NewProtocol" };
		String[] entry = { "NewInternalPort", "NewInternalClient", "NewEnabled", "NewPortMappingDescription", "NewLeaseDuration" };
		String[] add = { "NewRemoteHost", "NewExternalPort", "NewProtocol", "NewInternalPort", "NewInternalClient", "NewEnabled",
				"NewPortMappingDescription", "NewLeaseDuration" };
		return "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><actionList>"
				+ action("GetExternalIPAddress", new String[0], new String[] { "NewExternalIPAddress" })
				+ action("AddPortMapping", add, new String[0]) + action("GetSpecificPortMappingEntry", key, entry)
				+ action("DeletePortMapping", key, new String[0])
				+ "</actionList><serviceStateTable><stateVariable sendEvents=\"no\"><name>V</name><dataType>string</dataType></stateVariable></serviceStateTable></scpd>";
	}
}
