package obnonex.controller;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import obnonex.HostEvents;
import obnonex.Product;
import obnonex.connectivity.MessageTransporter;
import obnonex.controller.messages.NodeFingerprint;
import obnonex.controller.messages.NodeStatusRequestMessage;
import obnonex.controller.messages.NodeStatusRequestMessageFormat;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.RegisterNodeRequestMessage;
import obnonex.controller.messages.RegisterNodeResponseMessage;
import obnonex.controller.messages.UnderstandsResponse;
import obnonex.events.dispatcher.SecurityEventsDispatcher;
import obnonex.localfs.ChecksumUtils;
import obnonex.localfs.ConfigurationFiles;
import obnonex.localfs.FileOperations;
import obnonex.localfs.LocalPropertyFilesEditor;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;

public class Controller {

    public static final String OBNONEX_PROPERTY_NODE_ID = "com.obnonex.NodeId";
    public static final String OBNONEX_PROPERTY_NODE_PASSWORD = "com.obnonex.NodePassword";

    public static final String PROPERTY_CONTROLLER_PRESENT = "ControllerPresent";
    static final String PROPERTY_CONTROLLER_UNAVAILABLE_ACTION = "ControllerUnavailableAction";

    public static final String PROPERTY_CONTROLLER_KEY = "ControllerKey";

    static final String PROPERTY_CONTROLLER_HOST = "ControllerHost";
    static final String PROPERTY_CONTROLLER_PORT = "ControllerPort";
    public static final String PROPERTY_CONTROLLER_SSL_VALIDATION = "ControllerSSLCertificateValidation";
    public static final String PROPERTY_CONTROLLER_SECURE = "ControllerSecure";
    static final String PROPERTY_CONTROLLER_TENANT_ID = "TenantId";

    public static final String PROPERTY_CONTROLLER_RELAY = "ControllerRelay";
    public static final String PROPERTY_ELASTICSEARCH_RELAY = "ElasticsearchRelay";

    public static final String PROPERTY_CONTROLLER_RELAY_JAVA_PATH = "ControllerRelayJavaPath";
    static final String DEFAULT_CONTROLLER_RELAY_PORT = "48080";
    static final String PROPERTY_CONTROLLER_RELAY_PORT = "ControllerRelayPort";
    public static final String PROPERTY_CONTROLLER_RELAY_DAEMON = "ControllerRelayDaemon";

    static final String DEFAULT_ELASTICSEARCH_RELAY_PORT = "49200";
    static final String PROPERTY_ELASTICSEARCH_RELAY_PORT = "ElasticsearchRelayPort";

    public static final String PROPERTY_NODE_ID = "NodeId";
    static final String PROPERTY_NODE_PASSWORD = "NodePassword";
    static final String PROPERTY_BATCH_EVENTS = "BatchEvents";

    static final String PROPERTY_ELASTICSEARCH_PRESENT = "ElasticsearchPresent";
    static final String PROPERTY_ELASTICSEARCH_HOST = "ElasticsearchHost";
    static final String PROPERTY_ELASTICSEARCH_PORT = "ElasticsearchPort";
    static final String PROPERTY_ELASTICSEARCH_SECURE = "ElasticsearchSecure";
    static final String PROPERTY_ELASTICSEARCH_INDEX = "ElasticsearchIndex";
    @Deprecated
    static final String PROPERTY_ELASTICSEARCH_KEY = "ElasticsearchKey";
    static final String PROPERTY_ELASTICSEARCH_USERNAME = "ElasticsearchUsername";
    static final String PROPERTY_ELASTICSEARCH_PASSWORD = "ElasticsearchPassword";

    private final Logger logger;
    private final Product product;
    private final ApplicationFingerprint applicationFingerprint;
    private final NodeFingerprint nodeFingerprint;
    private final AtomicBoolean isRulesDownloadInProgress = new AtomicBoolean(false);

    private final ConfigurationFiles configurationFiles;
    private final MessageTransporter transporter;
    private final SecurityEventsDispatcher securityEventsDispatcher;

    private NodeCredentials nodeCredentials;
    private final InternalNodeStatus internalNodeStatus;
    private final HostEvents hostEvents;

    Controller(
        Logger logger,
        Product product,
        ApplicationFingerprint applicationFingerprint,
        NodeFingerprint nodeFingerprint,
        ConfigurationFiles configurationFiles,
        NodeCredentials nodeCredentials,
        MessageTransporter transporter,
        SecurityEventsDispatcher securityEventsDispatcher,
        HostEvents hostEvents
    ) {

        this.logger = logger;
        this.product = product;
        this.applicationFingerprint = applicationFingerprint;
        this.nodeFingerprint = nodeFingerprint;
        this.configurationFiles = configurationFiles;
        this.nodeCredentials = nodeCredentials;
        this.transporter = transporter;
        this.securityEventsDispatcher = securityEventsDispatcher;
        this.hostEvents = hostEvents;

        // Hands this controller to hostEvents before internalNodeStatus is created.
        this.hostEvents.setController(this);
        this.internalNodeStatus = new InternalNodeStatus(logger);

        // The console's rules file is the agent's: the rules last downloaded apply until new ones come.
        // When it was the agent's rules file already (rules.local), the agent loaded it at its start.
        final boolean loadedAtStart = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("rules.local") != null;
        overrideSystemProperty("com.obnonex.rules.local", configurationFiles.rulesFileCanonicalPath());
        if (!loadedAtStart && configurationFiles.getRulesFile().isFile()) {
            applyRules();
        }
    }

    // >>> Controller logic

    /**
     * Checks the Instance status with the Management Console to find out if registration is required.
     * @return true if registration is required otherwise false.
     * @throws ControllerException If an unexpected error happened while checking if Instance registration is required.
     */
    public boolean isRegistrationRequired() throws ControllerException {
        // With a valid node id the Management Console is asked, and the answer updates
        // internalNodeStatus. Without one, registration is required and no request is made.
        if(nodeCredentials.isNodeIdValid()) {
            checkNodeStatus(null, NodeStatusRequestMessageFormat.MINIMAL);
            return internalNodeStatus.isRegistrationRequired();
        }
        return true; // invalid nodeId indicates to start register
    }

    /**
     * Only the invalid parts of the credentials are read from the instance properties file. Valid
     * in-memory values are kept.
     */
    void checkPersistedCredentialsAreUsed() {
        if(nodeCredentials.areValid()) return;

        this.nodeCredentials = getPersistedCredentials();
    }

    private NodeCredentials getPersistedCredentials() {
        String id = nodeCredentials.getId();
        String password = nodeCredentials.getPassword();

        if(!nodeCredentials.isNodeIdValid()) {
            id = LocalPropertyFilesEditor.readPropertyValue(configurationFiles.getInstanceObnonexPropertiesFile(), OBNONEX_PROPERTY_NODE_ID);
        }
        if(!nodeCredentials.isPasswordValid()) {
            password = LocalPropertyFilesEditor.readPropertyValue(configurationFiles.getInstanceObnonexPropertiesFile(), OBNONEX_PROPERTY_NODE_PASSWORD);
        }

        return new NodeCredentials(id, password);
    }

    /**
     * Checks the Instance status with the Management Console to find out if this node is assigned to an application.
     * @return true if this node is assigned to an application otherwise false.
     * @throws ControllerException If an unexpected error while checking if Instance is assigned to an Application.
     */
    public boolean isNodeAssignedToApplication() throws ControllerException {
        // Always fetches a fresh status first. The authorization check runs before the
        // registration check, so bad credentials are reported as such and not as incomplete
        // registration.
        checkNodeStatus(null, NodeStatusRequestMessageFormat.WITH_NODE_FINGERPRINT);

        verifyNodeAuthorized();
        verifyRegistrationCompleted();
        return internalNodeStatus.isNodeAssignedToApplication();
    }

    /**
     * Checks if configuration refresh required on given check-in.
     *
     * @throws ControllerException If an unexpected error while checking if configuration refresh required.
     */
    public boolean isConfigurationRefreshRequired() throws ControllerException {
        // No request is made here. The answer comes from the status recorded by the last
        // checkNodeStatus call.
        if (isNodeDeleted()) {
            return false; // no need to save configuration if node is deleted
        }

        verifyNodeAuthorized();
        verifyRegistrationCompleted();
        return internalNodeStatus.isConfigurationRefreshRequired();
    }

    /**
     * @return true if node deleted.
     */
    public boolean isNodeDeleted() {
        return internalNodeStatus.isNodeDeleted();
    }

    /**
     * An existing file must pass the permission check before anything is written. A missing file
     * is created. The node id is put into the shared configuration before the file is written.
     */
    void saveCredentials() throws ControllerException {
        File obnonexPropertiesFile = configurationFiles.getInstanceObnonexPropertiesFile();
        try {
            if (obnonexPropertiesFile.exists()) {
                FileOperations.verifyFilePermissions(obnonexPropertiesFile); // NOSONAR - consider public API
            } else {
                obnonexPropertiesFile.createNewFile(); // NOSONAR - consider public API
            }
            // update common configuration
            Configuration.OBNONEX_PROPERTIES.setObnonexProperty(PROPERTY_NODE_ID, nodeCredentials.getId());

            LocalPropertyFilesEditor.saveNodeCredentials(nodeCredentials, obnonexPropertiesFile);

        } catch (IOException e) {
            throw new ControllerException("Failure while saving configuration in " + obnonexPropertiesFile + ": " + e.getMessage(), e); // NOSONAR - no public API
        }
    }

    private void verifyRegistrationCompleted() throws ControllerException {
        if (internalNodeStatus.isRegistrationRequired()) {
            throw new ControllerException("Obnonex RASP Container registration was not completed on the Management Console");
        }
    }

    private void verifyNodeAuthorized() throws ControllerException {
        if(internalNodeStatus.isUnAuthorized()) {
            throw new ControllerException("Invalid credentials. Management Console was unable to authorize this Instance");
        }
    }

    // <<< Controller logic


    // >>> Controller API

    /**
     * Registers this Instance with the Management Console and keeps the received credentials (nodeId, password).
     * @throws ControllerException if registration failed.
     */
    void register() throws ControllerException {
        try {
            RegisterNodeRequestMessage request = new RegisterNodeRequestMessage(product, applicationFingerprint, nodeFingerprint);

            logger.debug( "register() = " + request );

            // Sent without credentials, since the node has none yet.
            RegisterNodeResponseMessage response = transporter.post(null, ControllerApi.postRegisterNodeRoute(), request, new RegisterNodeResponseMessage());

            // no node id received
            if (!response.isNodeIdSet()) {
                throw new ControllerException("Control Centre unreachable at " + transporter.getHttpConnection().getUrl());
            }

            // Credentials are replaced only after a response carrying a node id. Any failure
            // before this leaves the old ones in place.
            this.nodeCredentials = new NodeCredentials(response.getNodeIdString(), response.getPassword());

            internalNodeStatus.onSuccessfulRegistration();

        } catch (IOException e) {
            throw new ControllerException("Failure while trying to register an Instance: " + e.getMessage(), e);
        }
    }

    /**
     * Error outcomes are checked in order: not found, then unauthorized, then forbidden. Only a
     * response that is none of these is passed on as a node status.
     */
    void checkNodeStatus(UnderstandsResponse<NodeStatusResponseMessage> understander, final NodeStatusRequestMessageFormat format) throws ControllerException {
        try {
            NodeStatusResponseMessage status = requestNodeStatus(understander, format);
            if (status.isNotFound()) {
                internalNodeStatus.onNodeStatusResponseNotFound();
            } else if (status.isUnAuthorized()) {
                internalNodeStatus.onNodeStatusResponseUnAuthorized();
            } else if (status.isForbidden()) {
                internalNodeStatus.onNodeStatusResponseForbidden();
            } else {
                internalNodeStatus.received(status.getNodeStatus());
            }
        } catch (IOException e) {
            throw new ControllerException("Failure while retrieving Instance status: " + e.getMessage(), e);
        }
    }

    /**
     * Silently does nothing without a valid node id.
     */
    void refreshConfiguration() throws ControllerException {
        if(!nodeCredentials.isNodeIdValid()) return ;

        refreshConfiguration( ControllerApi.getJvcRulesRoute(nodeCredentials.getId()) );
    }

    /**
     * Sends host events to Management Console.
     */
    void sendHostEvents() throws IOException {
        // Events are not sent for a deleted node.
        if (isNodeDeleted()) {
            return;
        }
        securityEventsDispatcher.sendSecurityEvents(nodeCredentials.getId(), nodeCredentials, hostEvents);
    }

    void logHostEvents() {
        hostEvents.writeToLogFile();
    }

    /**
     * @return known nodeId value.
     */
    public String getNodeId() {
        return nodeCredentials.getId();
    }

    /**
     * An interrupt ends the wait early and is not passed on.
     */
    void sleep() {
        try {
            Thread.sleep(10_000); // park thread for 10 seconds
        } catch (InterruptedException ie) {
            // ignore
        }
    }
    // <<< Controller API


    // >>> Controller implementaion

    private NodeStatusResponseMessage requestNodeStatus(UnderstandsResponse<NodeStatusResponseMessage> understander, NodeStatusRequestMessageFormat format) throws IOException {

        NodeStatusRequestMessage requestPayload = createNodeStatusRequestMessage(configurationFiles.getRulesFile(), format);

        // send the node status request
        NodeStatusResponseMessage status = transporter.put(
            nodeCredentials.basicAuthFormat(),
            ControllerApi.putNodeStatusRoute( nodeCredentials.getId() ),
            requestPayload,
            new NodeStatusResponseMessage()
        );

        // understander is optional and sees the raw response before checkNodeStatus sorts it.
        if(understander != null) {
            // give chance to implementator to use intermediate results
            understander.consider(status);
        }
        logger.debug("ManagementConsole.requestNodeStatus() status=" + status);

        return status;
    }

    private void refreshConfiguration(String jvcRulesUrl) throws ControllerException {
        // Set on every call, even when another thread's download makes this call skip the
        // download.
        overrideSystemProperty("com.obnonex.rules.local", configurationFiles.rulesFileCanonicalPath());

        // block parallel threads from re-downloading it again
        if(!isRulesDownloadInProgress.getAndSet(true)) {
            try {
                // download to tmp
                final File rulesFile = configurationFiles.getRulesFile();
                final File rulesFileTmp = new File(rulesFile.getPath() + ".tmp");

                // Downloading to the .tmp file leaves the current rules file untouched if the
                // fetch fails.
                transporter.fetchToFile(nodeCredentials.basicAuthFormat(), jvcRulesUrl, rulesFileTmp);

                // first save a copy of the previous rules in case of issue
                FileOperations.makeBackup(rulesFile);

                // now remove the existing rules file
                if (rulesFile.exists() && !rulesFile.delete()) { // NOSONAR - use public api
                    logger.severe("unable to delete existing 'com.obnonex.rules.local' file");
                }

                // ensure old rules file is deleted
                if (rulesFile.exists()) {
                    logger.severe("unable to replace existing 'com.obnonex.rules.local' file");
                }

                if (!rulesFileTmp.renameTo(rulesFile)) { // NOSONAR - use public api
                    logger.severe("unable to rename existing 'com.obnonex.rules.local' file");
                    throw new IOException("unable to rename " + rulesFileTmp + " to " + rulesFile);
                }

            } catch (IOException e) {
                throw new ControllerException("Obnonex Agent was unable to correctly set the configuration files.", e);
            } finally {
                // Cleared in finally so a failed download does not block later refreshes.
                isRulesDownloadInProgress.set(false);
            }
            applyRules();
        }
    }

    /**
     * The agent's rules engine reads the downloaded rules (valvirel, reached by name through the
     * bootstrap loader, as valvirel reaches obnonex.ArmrInfo).
     */
    private void applyRules() {
        try {
            Object environment = Class.forName("valvirel.core.env.Environment", false, null).getMethod("getEnvironment").invoke(null);
            Object jaf = environment == null ? null : environment.getClass().getMethod("getJaf").invoke(environment);
            if (jaf != null) {
                jaf.getClass().getMethod("refreshRules").invoke(jaf);
            }
        } catch (ReflectiveOperationException e) {
            logger.debug("rules engine not reached: " + e);
        }
    }

    /**
     * Create the payload for the device status request.
     *
     * @param rulesFile
     *            the rules file
     * @return the request payload
     * @throws IOException
     *            Signals that an I/O exception has occurred.
     */
    private NodeStatusRequestMessage createNodeStatusRequestMessage(File rulesFile, final NodeStatusRequestMessageFormat format) throws IOException {

        NodeStatusRequestMessage payload = NodeStatusRequestMessage.create(format, product, applicationFingerprint, nodeFingerprint);

        // The MD5 of the current rules is sent only when a rules file exists. Without it, the
        // request carries no checksum.
        if (rulesFile.exists()) {
            // Set the MD5 checksum on the message
            payload.setJvcRulesMd5(ChecksumUtils.calculateMd5Checksum(rulesFile));
        }
        logger.debug("createNodeStatusRequestMessage() = " + payload);

        return payload;
    }

    private static void overrideSystemProperty(String key, String val) {
        System.setProperty(key, val); // NOSONAR none injectable
    }

    // <<< Controller implementaion
}
