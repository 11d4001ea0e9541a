/*
 * Runs one HTTP GET or POST on whatever thread executes run(), records the status code and
 * response entity, and reports the code to an optional Handler as the message's what value.
 * Callers build it with a URL, may add headers, form data, credentials and timeouts, then start it
 * on a thread and read results afterwards through the getters. When the server answers 401 with a
 * Digest challenge, run() computes an MD5 digest response from the stored credentials and resends
 * the request once. SetTimeout must come before run(), because run() builds its own client only
 * when none exists yet.
 */
package utility.ctrl;

import android.os.Handler;

import java.util.Hashtable;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import utility.misc.Misc;
import utility.text.Md5Encoder;

public class HttpRequester implements Runnable
{
	private Handler m_hDoneRequesstHandler = null;
	private String m_strRequest = null;
	/**
	 * Stays -1 if the first execute throws, so a handler receiving -1 means no response was read
	 * at all.
	 */
	private int m_nHttpResultCode = -1;	
	private HttpClient httpClient = null;
	private HttpGet httpGet = null;
	private HttpPost httpPost = null;
	private HttpResponse httpResponse = null;
	private HttpEntity httpEntity = null;
	private String m_strUsername = null;
	private String m_strPassword = null;
	private boolean m_bIsPost = false;
	private List<NameValuePair> m_NameValuePairs = null;
	/**
	 * Pause taken at the start of run(); only the seconds constructor sets it, e.g. sec 3 gives
	 * 3000 ms.
	 */
	private int delayMs = 0;
	/**
	 * Message of whatever was thrown inside run(), or null when nothing was.
	 */
	String m_exception = null;

	public HttpRequester(String strCmd, Handler hDoneRequestHandler_could_be_null)
	{
		m_strRequest = strCmd;
		m_hDoneRequesstHandler = hDoneRequestHandler_could_be_null;
		httpGet = new HttpGet(m_strRequest);
	}
	/**
	 * Like the first constructor this always builds a GET; only the pause differs.
	 */
	public HttpRequester(String strCmd, Handler hDoneRequestHandler_could_be_null, int sec)
	{
		m_strRequest = strCmd;
		m_hDoneRequesstHandler = hDoneRequestHandler_could_be_null;
		httpGet = new HttpGet(m_strRequest);
		delayMs = sec * 1000;
	}
	
	/**
	 * isPost decides which of httpGet and httpPost exists while the other stays null; AddHeader
	 * and run() pick by the same flag, so they always use the one that was built.
	 */
	public HttpRequester(String strCmd, Handler hDoneRequestHandler_could_be_null, boolean isPost)
	{
		m_bIsPost = isPost;
		m_strRequest = strCmd;
		m_hDoneRequesstHandler = hDoneRequestHandler_could_be_null;
		if(isPost)
			httpPost = new HttpPost(m_strRequest);
		else
			httpGet = new HttpGet(m_strRequest);
	}
	
	public int GetHttpResult() { return m_nHttpResultCode; }
	
	public void AddHeader(String strHeadername, String strHeadervalue)
	{
		if(!m_bIsPost)
			httpGet.addHeader(strHeadername, strHeadervalue);
		else
			httpPost.addHeader(strHeadername, strHeadervalue);
	}
	
	/**
	 * Kept only for the Digest retry in run(); nothing is sent with them on the first request.
	 */
	public void SetAuthData(String username, String password)
	{
		m_strUsername = username;
		m_strPassword = password;
	} 
	
	/**
	 * Needs the isPost constructor, since httpPost is null otherwise and the exception is only
	 * printed. The list is kept so run() can attach it again to the fresh HttpPost it builds for
	 * the Digest retry.
	 */
	public void AddPostData(List<NameValuePair> nameValuePairs)
	{
		m_NameValuePairs = nameValuePairs;
		try
		{			
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Timeouts are in milliseconds; the new client, with http on port 80 and https on 443,
	 * replaces any earlier one and only takes effect if set before run().
	 */
	public void SetTimeout(int nConnectTimeout, int nSocketTimeout)
	{
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, nConnectTimeout);
		HttpConnectionParams.setSoTimeout(httpParameters, nSocketTimeout);
		try
		{
			SchemeRegistry schmReg = new SchemeRegistry();
			schmReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schmReg.register(new Scheme("https", new TrustAllSSLSocketFactory(),
					443));
			ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParameters, schmReg);

			httpClient = new DefaultHttpClient(cm, httpParameters);
		} catch (Throwable e)
		{
			Misc.log(5, e.getMessage());
		}
	}
	
	/**
	 * Entity of the last response, which is the retried one after a Digest exchange; null until
	 * run() gets a response.
	 */
	public HttpEntity GetResultedEntity()
	{
		return httpEntity;
	}
	public String GetHttpException(){ return m_exception; }

	public void run()
	{
		try
		{
         	// With the default delay of 0 this returns at once.
         	Thread.sleep(delayMs);
			// Fallback client with the same two schemes but empty params, so no timeouts are set
			// by this code.
			if(httpClient == null)
			{
				HttpParams httpParameters = new BasicHttpParams();
				SchemeRegistry schmReg = new SchemeRegistry();
				schmReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schmReg.register(new Scheme("https", new TrustAllSSLSocketFactory(), 443));
				ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParameters, schmReg);
				httpClient = new DefaultHttpClient(cm, httpParameters);
			}
			
			if(!m_bIsPost)
				httpResponse = httpClient.execute(httpGet);
			else
				httpResponse = httpClient.execute(httpPost);
			
			m_nHttpResultCode = httpResponse.getStatusLine().getStatusCode();	
			
			if(!m_bIsPost)
				Misc.log(5, m_nHttpResultCode+" hg.getURI() = "+httpGet.getURI());
			else
				Misc.log(5, m_nHttpResultCode+" hPost.getURI() = "+httpPost.getURI());
			// Kept for any status, so callers can read an error body as well.
			httpEntity = httpResponse.getEntity();	
			// Only a 401 leads to the Digest retry; every other code goes straight to the handler.
			if(httpResponse.getStatusLine().getStatusCode() == 401)
			{
				// The header value is split into comma-separated name=value elements and the
				// scheme word stays in the first name, so Digest realm="cam", nonce="n1",
				// qop="auth" gives the map "Digest realm"->cam, nonce->n1, qop->auth.
				Header h = httpResponse.getFirstHeader("WWW-Authenticate");
				Hashtable<String, String> info = new Hashtable<String, String>();
				for (HeaderElement elm : h.getElements() ) 
				{
					info.put(elm.getName(), elm.getValue());
				}
				
				// Only a Digest challenge is answered; otherwise the 401 stays as the result.
				if(info.containsKey("Digest realm"))
				{
					// HA1 = MD5(username:realm:password).
					String HA1 = Md5Encoder.Encode(m_strUsername + ":" + info.get("Digest realm") + ":" + m_strPassword);
					// HA2 hashes the method and request URI; for qop auth-int the response body
					// just received is appended.
					String HA2 = null;
					if(!m_bIsPost)
					{
						if(info.containsKey("qop") && info.get("qop").equals("auth-int"))
							HA2 = Md5Encoder.Encode("GET:" + httpGet.getURI() + ":" + EntityUtils.toString(httpEntity));
						else
							HA2 = Md5Encoder.Encode("GET:" + httpGet.getURI());
					}
					else
					{
						if(info.containsKey("qop") && info.get("qop").equals("auth-int"))
							HA2 = Md5Encoder.Encode("POST:" + httpPost.getURI() + ":" + EntityUtils.toString(httpEntity));
						else
							HA2 = Md5Encoder.Encode("POST:" + httpPost.getURI());						
					}
					
					String Res = null;
					// With qop the hash also covers the fixed nonce count 00000001 and the fixed
					// string that is sent below as cnonce; without qop it is MD5(HA1:nonce:HA2).
					if(info.containsKey("qop"))
						Res = Md5Encoder.Encode(HA1 + ":" + info.get("nonce") + ":" + "00000001:8d01651e09f62bcc12686990a9ecd0dd" + ":" + info.get("qop") + ":" + HA2);
					else
						Res = Md5Encoder.Encode(HA1 + ":" + info.get("nonce") + ":" + HA2);
					
					if(!m_bIsPost)
					{						
						// A new request object is built, so headers added earlier through
						// AddHeader are not carried over and only the Authorization header is sent
						// on the retry.
						httpGet = new HttpGet(m_strRequest);
						if(info.containsKey("qop"))
							httpGet.addHeader("Authorization", String.format("Digest username=\"%s\",realm=\"%s\",uri=\"%s\",nonce=\"%s\",cnonce=\"%s\",nc=\"%s\",response=\"%s\",qop=\"%s\""
    							, m_strUsername
    							, info.get("Digest realm")
    							, httpGet.getURI()
    							, info.get("nonce")
    							, "8d01651e09f62bcc12686990a9ecd0dd"
    							, "00000001"
    							, Res
    							, info.get("qop")));
    					else
    						httpGet.addHeader("Authorization", String.format("Digest username=\"%s\",realm=\"%s\",uri=\"%s\",nonce=\"%s\",response=\"%s\""
    								, m_strUsername
    								, info.get("Digest realm")
    								, httpGet.getURI()
    								, info.get("nonce")
    								, Res));
						
    					// One retry only: if this answer is also 401, that code becomes the
    					// result.
    					httpResponse = httpClient.execute(httpGet);    					
					}
					else
					{
						httpPost = new HttpPost(m_strRequest);
						if(info.containsKey("qop"))
							httpPost.addHeader("Authorization", String.format("Digest username=\"%s\",realm=\"%s\",uri=\"%s\",nonce=\"%s\",cnonce=\"%s\",nc=\"%s\",response=\"%s\",qop=\"%s\""
    							, m_strUsername
    							, info.get("Digest realm")
    							, httpPost.getURI()
    							, info.get("nonce")
    							, "8d01651e09f62bcc12686990a9ecd0dd"
    							, "00000001"
    							, Res
    							, info.get("qop")));
    					else
    						httpPost.addHeader("Authorization", String.format("Digest username=\"%s\",realm=\"%s\",uri=\"%s\",nonce=\"%s\",response=\"%s\""
    								, m_strUsername
    								, info.get("Digest realm")
    								, httpPost.getURI()
    								, info.get("nonce")
    								, Res));
    					
    					// A fresh HttpPost has no body, so the saved form pairs are encoded onto
    					// it again.
    					if(m_NameValuePairs != null)
    					{
    						AddPostData(m_NameValuePairs);
    					}
    						
    					httpResponse = httpClient.execute(httpPost);
					}
    				m_nHttpResultCode = httpResponse.getStatusLine().getStatusCode();
    				
    				Misc.log(5, m_nHttpResultCode+"");
    				
    				httpEntity = httpResponse.getEntity();
				}
			}			
		} catch (Throwable t)
		{			
			t.printStackTrace();
			if(!m_bIsPost)
				Misc.log(5, httpGet.getURI().toString());
			else
				Misc.log(5, httpPost.getURI().toString());
			m_exception = t.getMessage();
		}
		
		// The handler receives the status code as Message.what, e.g. 200, or -1 when no response
		// was read.
		if(m_hDoneRequesstHandler != null)
			m_hDoneRequesstHandler.sendEmptyMessage(m_nHttpResultCode);		
	}

}
