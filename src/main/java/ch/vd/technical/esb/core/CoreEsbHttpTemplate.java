/*
 * Sends ESB messages over HTTP to three endpoints on host:port: a sync POST whose reply is the
 * response body, an async POST that answers with a uid header, and an async-response GET that
 * fetches the reply for that uid. invoke chains sendAsync with repeated receiveAsync calls until a
 * reply comes or timeout runs out. The pooled httpClient is built only by start, so start has to
 * run before any send or receive, and close frees its connections. Credentials, application and
 * domain are shared by every call, and the last two are stamped on each outgoing message.
 */
package ch.vd.technical.esb.core;

import ch.vd.technical.esb.ErrorType;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageException;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.marshaler.HttpMarshaler;
import ch.vd.technical.esb.springUtil.Assert;
import ch.vd.technical.esb.store.EsbStore;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Design pattern TEMPLATE
 * Cette classe regroupe toute les operations de base permettant d'envoyer et recevoir des messages sync et async via HTTP vers l'Esb
 *
 */
public class CoreEsbHttpTemplate {
	static Logger logger = LoggerFactory.getLogger(CoreEsbHttpTemplate.class);
	private String host;
	private int port;
	private String username;
	private String password;
	/**
	 * Used by start as the connect, connection-request and socket timeout of the client, so a
	 * change only counts for a client built by a later start.
	 */
	private int httpClientTimeout=30000;
	/**
	 * In ms. Sent to the server as the overrideTimeout header by receiveAsync, and also used by
	 * invoke as its polling deadline.
	 */
	private int timeout=60000;
	private EsbStore esbStore;
	private String application;
	private String domain;
	/**
	 * Stays null until start, so any request made before start fails on this field.
	 */
	private CloseableHttpClient httpClient = null;
	private int maxConnections=2;

	
	/**
	 * Constructor. httpClient timeout set to 30 s
	 */
	public CoreEsbHttpTemplate(){
		
	}
	
	/**
	 * Constructor
	 * @param host
	 * @param port
	 * @param username
	 * @param password
	 * @param esbStore
	 * @param timeout timeout, in ms, for receiving reply message
	 * @param httpClientTimeout timeout for underlying HttpClient 
	 */
	public CoreEsbHttpTemplate( String host,
			int port,
			String username,
			String password,
			int timeout, int httpClientTimeout,
			EsbStore esbStore){
		// application, domain and maxConnections keep their defaults here, and no client is built,
		// so start is still needed.
		this.host = host;
		this.port=port;
		this.username=username;
		this.password=password;
		this.httpClientTimeout = httpClientTimeout;
		this.timeout=timeout;
		this.esbStore=esbStore;
		
	}
	
	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setEsbStore(EsbStore esbStore) {
		this.esbStore = esbStore;
	}

	/**
	 * Set timeout, in ms, for async receiving
	 * @param timeout
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Set underlying HttpClient timeout
	 * @param httpClientTimeout
	 */
	public void setHttpClientTimeout(int httpClientTimeout) {
		this.httpClientTimeout = httpClientTimeout;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * Synchronous Send message
	 * @param message
	 * @return a response message
	 * @throws EsbMessageException
	 */
	public EsbMessage sendSync(EsbMessage message) throws EsbMessageException {
		Assert.notNull(host, "host must be set");
        Assert.notNull(username, "Username must be set");
        Assert.notNull(password, "password must be set");
        // Stamps domain and application on the message before it is marshalled, so the POST
        // carries them.
        setDomainApplication(message);
        try {
            HttpPost httpPost = new HttpPost(getSyncEndpoint());
            HttpMarshaler.toHttp(message, httpPost, username, password, esbStore);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            // On 200 the connection is released after fromHttp has read the response, or failed to.
            if(HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()){
                try {
                    return HttpMarshaler.fromHttp(httpResponse);
                } finally {
                    httpPost.releaseConnection();
                }
            }
            // Any status other than 200 gives back the connection and turns the response into an
            // EsbMessageException.
            httpPost.releaseConnection();
            throw new EsbMessageException(httpResponse, null);
        } catch (Exception e) {
            // EsbMessageException, whether from a non-200 status or from fromHttp, passes through
            // unchanged. Any other failure is logged and wrapped with type UNKNOWN and code "999".
            if(e instanceof EsbMessageException){
                throw ((EsbMessageException) e);
            }
            logger.warn("sendSync error", e);
            throw new EsbMessageException(e.getMessage(), null, ErrorType.UNKNOWN, "999");
        }
	}
	
	/**
	 * Asynchronous message send.
	 * @param message
	 * @return message uid
	 * @throws Exception
	 */
	public String sendAsync(EsbMessage message) throws Exception{
		Assert.notNull(host, "host must be set");
        Assert.notNull(username, "Username must be set");
        Assert.notNull(password, "password must be set");
        setDomainApplication(message);
        String uid = null;
        HttpPost httpPost = new HttpPost(getAsyncEndpoint());
        HttpMarshaler.toHttp(message, httpPost, username, password, esbStore);
        HttpResponse httpResponse = httpClient.execute(httpPost);
        if(HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()){
            try {
                // If the reply carries no uid header, getFirstHeader gives null and this line
                // throws, but the finally still releases the connection.
                uid = httpResponse.getFirstHeader("uid").getValue();
            } finally {
                httpPost.releaseConnection();
            }
            // The uid is kept on the caller's message as well as returned, so it can later be
            // passed to receiveAsync.
            message.addHeader("uid", uid);
            return uid;
        }
        httpPost.releaseConnection();
        throw  new EsbMessageException(httpResponse, null);
	}
	
	/**
	 * Retrieve response message from Esb
	 * @param uid message uid, as rreturned by @see sendAsync
	 * @return a reply message. Null is no message currently available.
	 */
	public EsbMessage receiveAsync(String uid) throws Exception {
		EsbMessage response;
		Assert.notNull(host, "host must be set");
        Assert.notNull(username, "Username must be set");
        Assert.notNull(password, "password must be set");
        HttpGet httpGet = new HttpGet(getAsyncResponseEndpoint());
        httpGet.addHeader("uid",uid);
        httpGet.addHeader("overrideTimeout", String.valueOf(timeout));
        // Credentials are put in the header here because a GET does not go through
        // HttpMarshaler.toHttp. The user:password bytes use the platform default charset.
        httpGet.addHeader("Authorization", "Basic " + new String(Base64.encodeBase64((username + ":" + password).getBytes())));
        HttpResponse httpResponse = httpClient.execute(httpGet);
        int responseCode = httpResponse.getStatusLine().getStatusCode();
        if(responseCode == HttpStatus.SC_OK){
            try {
                response = HttpMarshaler.fromHttp(httpResponse);
            } finally {
                httpGet.releaseConnection();
            }
        }else if(responseCode == HttpStatus.SC_NOT_FOUND){
            response = null;
            httpGet.releaseConnection();
        }else{
            httpGet.releaseConnection();
            throw new EsbMessageException(httpResponse, null);
        }
        return response;
	}
	

	/**
	 * 
	 * @param message
	 * @return reply message. Null if timeout exceeded
	 * @throws Exception
	 */
	public EsbMessage invoke(EsbMessage message) throws Exception{
		String uid=sendAsync(message);
		// Deadline in ms. For example, with timeout 60000 polling stops once 60 s have passed
		// since the send. The check only runs between polls, so a slow poll can run past it.
		long t=System.currentTimeMillis()+timeout;
		EsbMessage response=null;
		while(response==null && System.currentTimeMillis()<t){
			response=receiveAsync(uid);
			// The 100 ms pause also follows the poll that succeeds, so each invoke takes at least
			// 100 ms after its last poll.
			Thread.sleep(100);
		}
		// Null when the deadline passed before any poll got a 200.
		return response;
	}
	
	
	private String getSyncEndpoint(){
		StringBuffer ep= new StringBuffer("http://");
		ep.append(host);
		ep.append(":");
		ep.append(port);
		ep.append("/esb/sync/");
		return ep.toString();
		
	}
	
	private String getAsyncEndpoint(){
		StringBuffer ep= new StringBuffer("http://");
		ep.append(host);
		ep.append(":");
		ep.append(port);
		ep.append("/esb/async/");
		return ep.toString();
		
	}
	
	private String getAsyncResponseEndpoint(){
		StringBuffer ep= new StringBuffer("http://");
		ep.append(host);
		ep.append(":");
		ep.append(port);
		ep.append("/esb/async-response/");
		return ep.toString();
		
	}
	
	/**
	 * Only non-null settings overwrite the message's values. The cast means the message must be an
	 * EsbMessageImpl.
	 */
	private void setDomainApplication(EsbMessage m){
		if(domain!=null)
            ((EsbMessageImpl) m).setDomain(domain);
		if(application!=null)
            ((EsbMessageImpl) m).setApplication(application);
	}

    public void close() throws Exception {
        //releases the pooled connections of the underlying HttpClient
        httpClient.close();
    }
	
	public void start() throws Exception{
	    // The pool limit and the per-route limit are both maxConnections. Since every request goes
	    // to the same host and port, that is the number of requests that can run at once.
	    PoolingHttpClientConnectionManager poolingConnManager = new PoolingHttpClientConnectionManager();
	    poolingConnManager.setMaxTotal(getMaxConnections());
        poolingConnManager.setDefaultMaxPerRoute(getMaxConnections());
        RequestConfig.Builder requestConfig = RequestConfig.custom();
        requestConfig.setConnectTimeout(httpClientTimeout);
        requestConfig.setConnectionRequestTimeout(httpClientTimeout);
        requestConfig.setSocketTimeout(httpClientTimeout);
        httpClient = HttpClients.custom()
                    .setDefaultRequestConfig(requestConfig.build())
                    .setConnectionManager(poolingConnManager).build();
	}

    public int getMaxConnections() {
        return maxConnections;
    }

    /**
     * Default value to 2
     * @param maxConnections
     */
    public void setMaxConnections(int maxConnections) {
        // Read only by start, so it applies to the next client built.
        this.maxConnections = maxConnections;
    }

}
