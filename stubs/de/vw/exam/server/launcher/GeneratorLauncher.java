/*
 * Stand-in for the application server's start-up: it boots an embedded OpenEJB container with this module,
 * an in-VM ActiveMQ broker, the Generator's trigger queues, a message-driven container, one H2 database per model
 * and JMX remote on localhost, and runs until it is stopped.
 */
package de.vw.exam.server.launcher;

import de.vw.exam.server.shared.common.em.EntityManagerFactoryInitializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

import javax.ejb.embeddable.EJBContainer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

/**
 * Starts the Generator on the models named as arguments (default modelA and modelB), kept as H2 files in the
 * folder {@code exam.dataDir} (default data). JMX clients connect to
 * {@code service:jmx:rmi:///jndi/rmi://localhost:<exam.jmxPort>/jmxrmi} (default port 9999).
 */
public final class GeneratorLauncher {

	private static final String[] QUEUES = { "GeneratorChangeLogEntryTriggerQueue", "GeneratorMissionTriggerQueue" };

	private GeneratorLauncher() {
	}

	public static void main(String[] args) throws Exception {
		List<String> models = args.length > 0 ? Arrays.asList(args) : Arrays.asList("modelA", "modelB");
		File dataDir = new File(System.getProperty("exam.dataDir", "data")).getAbsoluteFile();
		if (System.getProperty(EntityManagerFactoryInitializer.MODEL_IDS_PROPERTY) == null) {
			System.setProperty(EntityManagerFactoryInitializer.MODEL_IDS_PROPERTY, String.join(",", models));
		}
		JMXConnectorServer jmxServer = startJmxServer(Integer.getInteger("exam.jmxPort", 9999));
		EJBContainer container = EJBContainer.createEJBContainer(
				containerProperties(models, model -> "jdbc:h2:file:" + new File(dataDir, model) + ";AUTO_SERVER=TRUE"));
		Thread stopOnExit = new Thread(() -> stop(container, jmxServer));
		Runtime.getRuntime().addShutdownHook(stopOnExit);
		System.out.println("EXAM Generator running on " + models + " (databases in " + dataDir + "); type stop or press Ctrl+C to stop it.");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = console.readLine()) != null && !"stop".equals(line.trim())) {
			System.out.println("Type stop to stop the EXAM Generator.");
		}
		if (line == null) {
			// no console: run until the process is stopped
			new CountDownLatch(1).await();
		}
		Runtime.getRuntime().removeShutdownHook(stopOnExit);
		stop(container, jmxServer);
		System.exit(0);
	}

	private static void stop(EJBContainer container, JMXConnectorServer jmxServer) {
		container.close();
		try {
			jmxServer.stop();
		} catch (IOException e) {
			// the process ends anyway
		}
		System.out.println("EXAM Generator stopped.");
	}

	/** The properties of an embedded container hosting the Generator on the given model databases. */
	public static Properties containerProperties(Collection<String> models, Function<String, String> jdbcUrl) {
		Map<String, String> p = new HashMap<>();
		p.put(EJBContainer.PROVIDER, "openejb");
		p.put(EJBContainer.APP_NAME, "generator");
		p.put("amq", "new://Resource?type=ActiveMQResourceAdapter");
		p.put("amq.BrokerXmlConfig", "broker:(vm://localhost)?useJmx=false&persistent=false");
		p.put("amq.ServerUrl", "vm://localhost?waitForStart=20000&async=true");
		for (String queue : QUEUES) {
			p.put(queue + "Factory", "new://Resource?type=javax.jms.QueueConnectionFactory");
			p.put(queue + "Factory.ResourceAdapter", "amq");
			p.put(queue, "new://Resource?type=javax.jms.Queue");
			p.put(queue + ".destination", queue);
		}
		p.put("mdbs", "new://Container?type=MESSAGE");
		p.put("mdbs.ResourceAdapter", "amq");
		p.put("mdbs.FailOnUnknownActivationSpec", "false");
		for (String model : models) {
			p.put(model, "new://Resource?type=DataSource");
			p.put(model + ".JdbcDriver", "org.h2.Driver");
			p.put(model + ".JdbcUrl", jdbcUrl.apply(model));
			p.put(model + ".UserName", "sa");
			p.put(model + ".JtaManaged", "true");
		}
		Properties properties = new Properties();
		properties.putAll(p);
		return properties;
	}

	/** Serves the platform MBean server to JMX clients on localhost only. */
	private static JMXConnectorServer startJmxServer(int port) throws IOException {
		RMIServerSocketFactory localhostOnly = serverPort -> new ServerSocket(serverPort, 50, InetAddress.getLoopbackAddress());
		System.setProperty("java.rmi.server.hostname", "localhost");
		LocateRegistry.createRegistry(port, null, localhostOnly);
		Map<String, Object> environment = new HashMap<>();
		environment.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, localhostOnly);
		JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi://localhost:" + port + "/jndi/rmi://localhost:" + port + "/jmxrmi"),
				environment, ManagementFactory.getPlatformMBeanServer());
		server.start();
		return server;
	}
}
