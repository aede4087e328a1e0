/*
 * Registers this node with the management console, but only when the ControllerPresent property is
 * set. The private constructor reads connection properties and chooses a direct or local-relay
 * connection for the console and, optionally, for Elasticsearch. It then picks where security
 * events go, starts any relays and builds the Controller. registerWithManagementConsole uses that
 * Controller to register if needed, wait until the node is acknowledged or deleted, refresh
 * configuration if needed, and start the background status and event jobs. If registration throws,
 * the ControllerUnavailableAction property decides whether to rethrow, log or keep retrying in a
 * daemon job.
 */
package obnonex.controller;

import java.io.File;

import obnonex.HostEvents;
import obnonex.Messages;
import obnonex.Product;
import obnonex.connectivity.ElasticsearchCredentials;
import obnonex.connectivity.ElasticsearchTransporter;
import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.HttpDestination;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.RelayStarter;
import obnonex.connectivity.VerifiedUrl;
import obnonex.controller.messages.NodeFingerprint;
import obnonex.events.dispatcher.SecurityEventsDispatcher;
import obnonex.localfs.ConfigurationFiles;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;
import obnonex.utils.StringUtils;

/**
 * Utility class to link/register the Node with the Controller.
 */
public class ControllerInitializer {

    /**
     * These are read once when the class loads, so property changes made after that are not seen
     * by any initializer.
     */
    private static final String CONTROLLER_HOST             = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerHost");
    private static final String CONTROLLER_PORT             = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerPort");
    /**
     * ControllerSecure counts as true when unset, so the console URL is secure unless it is
     * switched off explicitly.
     */
    private static final boolean IS_CONTROLLER_SECURE       = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue("ControllerSecure");
    private static final String CONFIGURED_NODE_ID          = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("NodeId");
    private static final String CONFIGURED_NODE_PASSWORD    = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("NodePassword");
    /**
     * BatchEvents counts as false when unset; it only matters when events go through the console
     * transporter.
     */
    private static final boolean IS_BACH_EVENTS_DELIVERY    = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("BatchEvents");
    /**
     * Both trust store settings may be absent; they are passed to direct connections and to the
     * relay starter, never to the plain localhost relay connections.
     */
    private static final String OBNONEX_TRUST_STORE_OPTIONAL = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("trustStore");
    private static final String OBNONEX_TRUST_STORE_PASSWORD_OPTIONAL = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("trustStorePassword");
    /**
     * ElasticsearchPresent counts as true when unset, so events go to Elasticsearch unless this is
     * turned off.
     */
    private static final boolean ELASTICSEARCH_PRESENT = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue("ElasticsearchPresent");

    // attributes:
    // -----------
    private final Logger logger;

    /**
     * Not final because one of two constructor branches assigns it; registerWithManagementConsole
     * shows its URL in the acknowledgement prompt, and that is the localhost relay URL when a
     * relay is used.
     */
    private HttpConnection controllerConnection;

    /**
     * Every registration, wait and refresh step in registerWithManagementConsole goes through this
     * Controller.
     */
    private final Controller controller;

    /**
     * Registers with management console and lets it know about the node.
     * @param product Product
     * @param containerPropertiesPath String
     * @param applicationArg String
     * @throws ControllerException
     */
    public static void initializeCommunicationWithMC(final Product product, final String containerPropertiesPath, final String applicationArg) throws ControllerException {
        // Wraps the single argument in a one-element array so both overloads share one path.
        initializeCommunicationWithMC(product, containerPropertiesPath, new String[] {applicationArg});
    }

    /**
     * Registers with management console and lets it know about the node.
     * @param product Product
     * @param containerPropertiesPath String
     * @param applicationArgs String[]
     * @throws ControllerException
     */
    public static void initializeCommunicationWithMC(final Product product, final String containerPropertiesPath, final String[] applicationArgs) throws ControllerException {
        // When ControllerPresent is false or unset, nothing is built and the call returns at once.
        // A ControllerException from the constructor happens outside the try, so it reaches the
        // caller whatever action is configured.
        if (Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("ControllerPresent")) {
            final Logger logger = Logger.getInstance();
            final ControllerInitializer initializer = new ControllerInitializer(logger, product, containerPropertiesPath, applicationArgs);
            try {
                initializer.registerWithManagementConsole();
            } catch (final ControllerException e) {
                // The text is matched case-insensitively against the enum names, so "retry" gives
                // RETRY; missing or unknown text gives FAIL.
                ControllerUnavailableAction action = ControllerUnavailableAction.fromTextOrDefault(Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerUnavailableAction"));
                // FAIL rethrows here, so the switch below only runs for IGNORE and RETRY.
                action.apply(e);

                // Only RETRY does more: it hands the already built initializer, with its
                // connections and Controller, to a job that polls every five seconds. IGNORE
                // simply returns after the error was logged.
                switch(action) {
                    case RETRY:
                        // keep trying to register in the background
                        new ControllerInitializerJob(logger, initializer, PollInterval.EVERY_FIVE_SECONDS).runAsDaemon();
                    case FAIL:
                        // ControllerException is not suppressed by action.apply(e) which rethrows exception
                    case IGNORE:
                        // ControllerException is suppressed
                }
            }
        }
    }

    /**
     * Loads obnonex configuration by creating a {@link Controller}
     * @param logger {@link Logger}
     * @param product Product
     * @param containerPropertiesPath String
     * @param containerArgs String[]
     * @throws ControllerException
     */
    private ControllerInitializer(final Logger logger, final Product product, final String containerPropertiesPath, final String[] containerArgs) throws ControllerException {
        this.logger = logger;

        // some env details of the node (java & distro details)
        final ApplicationFingerprint applicationFingerprint = new ApplicationFingerprint(containerArgs);
        final NodeFingerprint nodeFingerprint = new NodeFingerprint(logger);
        // Bundles the container properties file with the two configured file settings, for the
        // Controller to use.
        final ConfigurationFiles configurationFiles = new ConfigurationFiles(new File(containerPropertiesPath),
                                                                            Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ObnonexProperties"),
                                                                            Configuration.OBNONEX_PROPERTIES.getObnonexProperty("rules.local"));

        // This real console URL is either used directly or becomes the upstream target of the
        // relay.
        final VerifiedUrl destinationUrl = new VerifiedUrl(HttpDestination.MANAGEMENT_CONSOLE, IS_CONTROLLER_SECURE, CONTROLLER_HOST, CONTROLLER_PORT);

        RelayStarter relayStarter = null;
        // With ControllerRelay on, the relay forwards to the real URL, and this process talks
        // plain HTTP to localhost on the relay port.
        if (Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("ControllerRelay")){
            // If we have a relay always create a simple HTTP (not HTTPS) connection, so to forward data to relay
            if (!IS_CONTROLLER_SECURE){
                // This only logs; the relay is still set up even when the console URL is not
                // secure.
                logger.info("Connection to controller is not secure. There is no need to use Relay.");
            }

            final String relayPort = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerRelayPort", Controller.DEFAULT_CONTROLLER_RELAY_PORT);
            logger.debug("Controller Relay configured to use port: " + relayPort);

            // The starter made here may be reused for Elasticsearch below, so one starter serves
            // both destinations.
            relayStarter = makeRelayStarter(logger, containerPropertiesPath);
            relayStarter.setupManagementConsole(destinationUrl, relayPort);

            controllerConnection = HttpConnection.makeNetworkConnection(new VerifiedUrl(HttpDestination.MANAGEMENT_CONSOLE, false, "localhost", relayPort));
        } else {
            // A direct connection gets the optional trust store settings.
            controllerConnection = HttpConnection.makeNetworkConnection(destinationUrl, OBNONEX_TRUST_STORE_OPTIONAL, OBNONEX_TRUST_STORE_PASSWORD_OPTIONAL);
        }

        final String tenantId = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("TenantId");
        // The tenant id is also passed to the transporter and used in the Elasticsearch index
        // name.
        if (!StringUtils.isBlank(tenantId)) {
            logger.debug("TenantId configured to " + tenantId);
        }
        // Built in every case, because the Controller needs it for console traffic; without
        // Elasticsearch it also carries the events.
        final MessageTransporter controllerTransporter = MessageTransporter.makeMessageTransporter(logger, controllerConnection, tenantId);

        final SecurityEventsDispatcher eventsDispatcher;
        // Picks the event sink: Elasticsearch, whether reached directly or through a relay, or
        // else the console transporter.
        if(ELASTICSEARCH_PRESENT) {
            final String host = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ElasticsearchHost");
            final String port = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ElasticsearchPort");
            final boolean secure = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("ElasticsearchSecure");
            final String indexName = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ElasticsearchIndex");
            final String username = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ElasticsearchUsername");
            final String password = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ElasticsearchPassword");
            final String token = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ElasticsearchKey");

            final VerifiedUrl elasticsearchUrl = new VerifiedUrl(HttpDestination.ELASTICSEARCH, secure, host, port);
            final HttpConnection elasticsearchConnection;
            if (Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("ElasticsearchRelay")) {
                // If we have a relay always create a simple HTTP (not HTTPS) connection, so to forward data to relay
                if (!secure) {
                    logger.info("Connection to Elasticsearch is not secure. There is no need to use Relay.");
                }

                final String relayPort = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ElasticsearchRelayPort", Controller.DEFAULT_ELASTICSEARCH_RELAY_PORT);
                logger.debug("Elasticsearch Relay configured to use port: " + relayPort);
                // Reuses the console relay starter if there is one; otherwise it creates a starter
                // for Elasticsearch alone.
                if (relayStarter == null) {
                    relayStarter = makeRelayStarter(logger, containerPropertiesPath);
                }
                relayStarter.setupElasticsearch(elasticsearchUrl, relayPort);

                elasticsearchConnection = HttpConnection.makeNetworkConnection(new VerifiedUrl(HttpDestination.ELASTICSEARCH, false,"localhost", relayPort));
            } else {
                elasticsearchConnection = HttpConnection.makeNetworkConnection(elasticsearchUrl, OBNONEX_TRUST_STORE_OPTIONAL, OBNONEX_TRUST_STORE_PASSWORD_OPTIONAL);
            }

            // The final index name comes from the configured index and the tenant id; the bulk
            // message later adds a date suffix to it.
            final String calculatedIndexName = ElasticsearchTransporter.getValidIndexName(indexName, tenantId);
            final ElasticsearchCredentials securityCredentials =  new ElasticsearchCredentials(username, password, token);
            final ElasticsearchTransporter elasticsearchTransporter = new ElasticsearchTransporter(logger, elasticsearchConnection, securityCredentials);
            eventsDispatcher = SecurityEventsDispatcher.getDispatcher(logger, calculatedIndexName, elasticsearchTransporter);
        } else {
            // Without Elasticsearch, events are sent over the console transporter, batched when
            // BatchEvents is on.
            eventsDispatcher = SecurityEventsDispatcher.createDispatcher(controllerTransporter, IS_BACH_EVENTS_DELIVERY);
        }

        // relays are started only after the HTTP connections are created
        if (relayStarter != null) {
            // startup runs after every setup call, so the starter knows every destination it must
            // forward; with no relay configured, nothing starts.
            relayStarter.startup();
        }

        // The credentials are the configured NodeId and NodePassword, as read when the class
        // loaded.
        controller = new Controller(
                logger,
                product,
                applicationFingerprint,
                nodeFingerprint,
                configurationFiles,
                new NodeCredentials(
                        CONFIGURED_NODE_ID,
                        CONFIGURED_NODE_PASSWORD),
                controllerTransporter,
                eventsDispatcher,
                HostEvents.getInstance()
        );

        // check that Application is using credentials previously persisted on disk
        controller.checkPersistedCredentialsAreUsed();
    }

    /**
     * Both relay paths share the container properties path and the optional trust store settings.
     */
    private RelayStarter makeRelayStarter(final Logger logger, final String containerPropertiesPath) {
        return new RelayStarter(logger, containerPropertiesPath,
                OBNONEX_TRUST_STORE_OPTIONAL, OBNONEX_TRUST_STORE_PASSWORD_OPTIONAL);
    }

    /**
     * Reusable method to connect with Management Console. Used via {@link #initializeCommunicationWithMC(Product, String, String)}
     * @throws ControllerException
     */
    void registerWithManagementConsole() throws ControllerException {
        logger.debug("Management Console configured.");

        // do we need to register
        if (controller.isRegistrationRequired()) {
            // The order matters: register gives the node its id, saveCredentials then persists
            // what register obtained, and only after that can the new id be shown.
            logger.prompt("Obnonex info: New Instance detected. Registering with Management Console ...");

            // register with management console
            controller.register();

            // if registered persists credentials to disk
            controller.saveCredentials();

            logger.prompt(Messages.newInstanceId(controller.getNodeId()));
        }

        // This prompt is shown once, before the wait loop, and only if the node is still neither
        // deleted nor acknowledged.
        if (!controller.isNodeDeleted() && !controller.isNodeAssignedToApplication()) {
            logger.prompt(Messages.instanceNeedAcknowledge(controllerConnection.getUrl()));
        }

        // wait until Node is either acknowledged or deleted
        while (!controller.isNodeDeleted() && !controller.isNodeAssignedToApplication()) {
            // The calling thread blocks here, sleeping through the controller on each pass, until
            // the node is acknowledged or deleted; the status and event jobs below start in either
            // case.
            controller.sleep();
        }

        // do we need to retrieve up to date configuration from Management Console ?
        if (controller.isConfigurationRefreshRequired()) {

            // Refresh happens only when the controller reports it is needed; an exception from
            // refreshConfiguration skips the success prompt and the background jobs.
            logger.prompt("Obnonex info: Instance awaiting configuration update from Management Console.");
            // try to refresh configuration
            controller.refreshConfiguration();

            logger.prompt("Obnonex info: Security Rules received and applied.");
        }

        //>>>>>>>>>>>>> establish communications with Controller
        // ping Controller to advertise current Instance status
        new NodeStatusJob(logger, controller).runAsDaemon();
        // dispatch alerts to Controller
        new SecurityEventsJob(logger, controller, PollInterval.EVERY_FIVE_SECONDS).runAsDaemon();
    }

}
