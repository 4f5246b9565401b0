/*
 * Enrolls the device for a certificate over SCEP. init registers the BouncyCastle provider and
 * creates one RSA key pair, and scepGetCACert fetches and stores the CA certificate. scepCertReq
 * then builds a PKCS#10 request carrying the challenge, encrypts it to the CA, signs it with a
 * short-lived self-signed certificate and sends it through scepPKIOperation.
 * scepHandleCertReqResponse checks the CA's signature and the SCEP attributes, decrypts the reply
 * with the same key pair and returns the certificate whose subject matches the request. All state
 * is static and shared, so the order init, scepGetCACert, scepCertReq is required, and most
 * failures show up as a null result.
 */
package com.brarilin.www.mdmagent;

import android.content.Context;
import android.util.Base64;

import com.brarilin.www.util.Log;

import ext.org.bouncycastle.asn1.ASN1EncodableVector;
import ext.org.bouncycastle.asn1.ASN1InputStream;
import ext.org.bouncycastle.asn1.ASN1OctetString;
import ext.org.bouncycastle.asn1.ASN1Sequence;
import ext.org.bouncycastle.asn1.ASN1Set;
import ext.org.bouncycastle.asn1.DERObjectIdentifier;
import ext.org.bouncycastle.asn1.DEROctetString;
import ext.org.bouncycastle.asn1.DERPrintableString;
import ext.org.bouncycastle.asn1.DERSequence;
import ext.org.bouncycastle.asn1.DERSet;
import ext.org.bouncycastle.asn1.DERUTF8String;
import ext.org.bouncycastle.asn1.cms.Attribute;
import ext.org.bouncycastle.asn1.cms.AttributeTable;
import ext.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ext.org.bouncycastle.asn1.x500.X500Name;
import ext.org.bouncycastle.asn1.x509.BasicConstraints;
import ext.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ext.org.bouncycastle.asn1.x509.X509Extension;
import ext.org.bouncycastle.cert.X509CertificateHolder;
import ext.org.bouncycastle.cert.X509v3CertificateBuilder;
import ext.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import ext.org.bouncycastle.cms.CMSAlgorithm;
import ext.org.bouncycastle.cms.CMSEnvelopedData;
import ext.org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import ext.org.bouncycastle.cms.CMSException;
import ext.org.bouncycastle.cms.CMSProcessable;
import ext.org.bouncycastle.cms.CMSProcessableByteArray;
import ext.org.bouncycastle.cms.CMSSignedData;
import ext.org.bouncycastle.cms.CMSSignedDataGenerator;
import ext.org.bouncycastle.cms.RecipientInfoGenerator;
import ext.org.bouncycastle.cms.RecipientInformation;
import ext.org.bouncycastle.cms.SignerId;
import ext.org.bouncycastle.cms.SignerInformation;
import ext.org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import ext.org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import ext.org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import ext.org.bouncycastle.jce.PKCS10CertificationRequest;
import ext.org.bouncycastle.jce.provider.BouncyCastleProvider;
import ext.org.bouncycastle.operator.ContentSigner;
import ext.org.bouncycastle.operator.OperatorCreationException;
import ext.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;

/**
 * Has no instance members; every call works on the static fields below, so all callers in the
 * process share one key pair, one CA certificate and one in-flight transaction.
 */
public class MdmScepClient {
	private static final String  TAG = "MdmScepClient";
	
	private static Context mContext = null;
	/**
	 * Kept after init only as the source of mKeyPair; nothing else draws keys from it.
	 */
	private static KeyPairGenerator mKeyPairGenerator = null;		// Public/private keypair generator 
	/**
	 * Created once by init and used for everything in an enrollment: the CSR key and signature,
	 * the self-signed signer certificate, the transaction ID digest, decrypting the reply and
	 * checkKeys. It stays null if generation in init threw.
	 */
	public static KeyPair mKeyPair = null;					// Public/private keypair we will use for the device certificate
	/**
	 * Set by scepCertReq as "CN=" plus the requested name. The response handler compares it by
	 * exact string equality with each returned certificate's subject DN to pick out the issued
	 * one.
	 */
	private static String mSubjectDn = null;						// The requested certificate subject DN
	/**
	 * Rewritten by every pkcs7Wrap call and compared with the transId attribute of the reply, so a
	 * second wrap before the reply is handled replaces the expected value.
	 */
	private static DERPrintableString mTransactionId = null;		// The latest transaction ID 
	/**
	 * Base64 text of the last 16-byte sender nonce, kept only for logging; the raw bytes go into
	 * the message.
	 */
	private static String mSenderNonce = null;						// The latest sender nonce
	/**
	 * Set only when scepGetCACert parses a certificate. The response handler verifies the reply
	 * signature, the issued certificate and the returned CA subject against this field, not
	 * against the caCertificate argument of scepCertReq, so scepGetCACert must have succeeded
	 * first.
	 */
	private static X509Certificate mCaCertificate = null;			// The CA certificate retrieved from the SCEP server
	/**
	 * Makes init a one-time step; it is set even when key generation failed.
	 */
	private static boolean mInitialized = false;
	
    /**
     * SCEP messageType codes, sent and read as PrintableString text rather than numbers; this
     * class only sends PKCSREQ and only accepts CERTREP.
     */
    private static final String SCEP_TYPE_GETCERTINITIAL = "20";
    private static final String SCEP_TYPE_GETCERT = "21";
    private static final String SCEP_TYPE_GETCRL = "22";
    private static final String SCEP_TYPE_PKCSREQ = "19";
    private static final String SCEP_TYPE_CERTREP = "3";
    
    // These are the relevant X.509 object identifiers
    private static final String id_Verisign = "2.16.840.1.113733";
    /**
     * The attribute OIDs are built by string concatenation under one arc; for example
     * id_messageType becomes id_Verisign + ".1.9.2".
     */
    private static final String id_pki = id_Verisign + ".1";
    private static final String id_attributes = id_pki + ".9";
    private static final String id_messageType = id_attributes + ".2"; 
    private static final String id_failInfo = id_attributes + ".4";
    private static final String id_senderNonce = id_attributes + ".5";
    private static final String id_recipientNonce = id_attributes + ".6";
    private static final String id_transId = id_attributes + ".7";
    private static final String id_extensionReq = id_attributes + ".8";
    private static final String id_pkiStatus = id_attributes + ".3";

    /**
     * SCEP pkiStatus codes as text; the response handler accepts only SUCCESS, so a PENDING reply
     * also ends as a null result.
     */
    private static final String SCEP_RESPONSE_STATUS_SUCCESS = "0";
    private static final String SCEP_RESPONSE_STATUS_GRANTED_WITH_MODS = "1";
    private static final String SCEP_RESPONSE_STATUS_FAILURE = "2";
    private static final String SCEP_RESPONSE_STATUS_PENDING = "3";
	
	/*****************************************************************************
	 * Initialize the helper class.
	 ****************************************************************************/
	public static void init(Context context)
	{
		// Repeated calls do nothing, so the key pair is generated once per process.
		if (!mInitialized) {
			// Removing first replaces any provider already registered under the "BC" name, so
			// every later "BC" lookup in this class resolves to the bundled BouncyCastle classes.
			Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
			Security.addProvider(new BouncyCastleProvider());

			mContext = context;
			
			// Generate public/private keypairs that we will use in our device certificate
			try {
				mKeyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");
				// Key generation runs on the calling thread; 2048-bit RSA generation can take
				// noticeable time.
				mKeyPairGenerator.initialize(2048);
				mKeyPair = mKeyPairGenerator.generateKeyPair();
			} catch (NoSuchAlgorithmException e) {
				// On either failure mKeyPair stays null, and mInitialized is still set below, so a
				// later init call will not retry.
				e.printStackTrace();
			} catch (NoSuchProviderException e) {
				e.printStackTrace();
			}
	
			mInitialized = true;
		}
	}
	
	/*****************************************************************************
	 * Retrieve the CA certificate from the SCEP server
	 ****************************************************************************/
    public static X509Certificate scepGetCACert(String scepURL, String messageText) throws IOException, URISyntaxException {
        int responseCode;
        String responseMessage;  // HTTP error message.
        X509Certificate caCertificate = null;
        
    	// Build the getCaCert request
    	String path = scepURL + "?operation=GetCACert&message=" + URLEncoder.encode(messageText);
    	
        // A null connection skips all handling and returns null without calling
        // MdmAgent.State.reset.
        HttpURLConnection urlConnection = MdmAgent.urlConnection(path, "GET", null, null, null, true);
        if (null != urlConnection) {
    	    responseCode = urlConnection.getResponseCode();
    	    responseMessage = urlConnection.getResponseMessage();
			String contentType = urlConnection.getContentType();
			int contentLength = urlConnection.getContentLength();
			boolean gzipped = false;

			// Accepts either a single DER certificate or a CA/RA bundle. Content length -1 means
			// unknown, for example with chunked transfer, and is allowed; a declared length of 0
			// is rejected.
			if ((responseCode == HttpURLConnection.HTTP_OK)
				&& (contentType != null)
				&& (contentType.equals("application/x-x509-ca-ra-cert") || contentType.equals("application/x-x509-ca-cert"))
				&& ((contentLength > 0) || (contentLength == -1))
				)
			{
				// Established connection and retrieved a valid response
				Log.d(TAG, "HTTP GET " + path + " >>> " + responseCode + " " + responseMessage);
				
		        String encodingType = urlConnection.getContentEncoding();
		        if (encodingType != null) {
		        	Log.d(TAG, "Content-Encoding: " + encodingType);
		        	// A case-insensitive substring match, so a value such as "GZIP" or "x-gzip"
		        	// also turns on decompression.
		        	if (encodingType.toLowerCase().indexOf("gzip") >= 0)
		        		gzipped = true;
		        	else
		        		gzipped = false;
		        }
		        
		        InputStream responseStream;
		        if (gzipped)
		        	responseStream = new GZIPInputStream(urlConnection.getInputStream());
		        else
		        	responseStream = urlConnection.getInputStream();
		
				// Get the certificate from the response, contentLength may be -1 or not accurate (from GZipInputStream)
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				// Reads to end of stream rather than trusting contentLength, which may be -1 or
				// count compressed bytes.
				while ((count = responseStream.read(buffer)) != -1)
					body.write(buffer, 0, count);
				byte[] byteArray = body.toByteArray();
				int length = byteArray.length;
				Log.d(TAG, "scepGetCACert(): length: " + length + " bytes");
	
				try {
					JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider("BC");
					// The RA variant is parsed as PKCS#7 signed data, and only its embedded
					// certificates are examined.
					if (contentType.equals("application/x-x509-ca-ra-cert")) {
						// A PKCS#7 bundle of the CA certificate and any RA certificates: the CA's is
						// the one marked as a CA.
						for (Object holder : new CMSSignedData(byteArray).getCertificates().getMatches(null)) {
							X509Certificate certificate = converter.getCertificate((X509CertificateHolder) holder);
							// getBasicConstraints returns -1 for a non-CA certificate. If several
							// CA certificates are present, the last one in iteration order is
							// kept, and if none are, the result is null.
							if (certificate.getBasicConstraints() != -1)
								caCertificate = certificate;
						}
					} else {
						// For the plain content type the whole body is taken as one DER
						// certificate.
						caCertificate = converter.getCertificate(new X509CertificateHolder(byteArray));
					}
					// Stored on every successful parse, including a null result from a bundle with
					// no CA certificate.
					mCaCertificate = caCertificate;
				} catch (CertificateException e) {
					// Parse failures return null but leave any earlier mCaCertificate in place.
					e.printStackTrace();
					caCertificate = null;
				} catch (CMSException e) {
					e.printStackTrace();
					caCertificate = null;
				}
			}
			else
			{
				// Error - HTTP response
				Log.e(TAG, "HTTP GET " + path + " >>> " + responseCode + " " + responseMessage);
				// Any non-200 status, wrong content type or zero length also resets the agent
				// state with this message.
				MdmAgent.State.reset("The SCEP server returned an error: " + responseCode + " " + responseMessage);
			}
		}
        
        return caCertificate;
    }

	/*****************************************************************************
	 * CertReq wrapper command - used to generate a new self signed certificate and request an X509Certificate be generated via SCEP.
	 * 
	 * @param  context			Context - our application context
	 * @return The issued device certificate, or null on failure
	 ****************************************************************************/
    public static X509Certificate scepCertReq(Context context, String scepURL, String CN, String challenge, X509Certificate caCertificate) {
    	// Any exception from building, sending or checking the request is caught below, so callers
    	// see only a certificate or null.
    	X509Certificate certificate = null;
    	
    	try {
    		// Set the certificate subject distinguished name (DN).
    		// Subject Name should be "CN=" + cn;
    		mSubjectDn = "CN=" + CN;
    		X500Principal subject = new X500Principal(mSubjectDn);
    
			// Generate a self-signed certificate with the correct CN
			X509Certificate selfSignedCertificate = generateSelfSignedCertificate(CN, 1, mKeyPair.getPrivate(), (RSAPublicKey)mKeyPair.getPublic());

			// Add the challenge password to the request
			ASN1EncodableVector v1 = new ASN1EncodableVector();
			// Builds the CSR attribute set SET { SEQUENCE { challengePassword OID, SET {
			// UTF8String challenge } } }, the form PKCS#10 expects for attributes.
			v1.add(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
			ASN1EncodableVector v2 = new ASN1EncodableVector();
			v2.add(new DERUTF8String(challenge));
			DERSet s1 = new DERSet(v2);
			v1.add(s1);
			ASN1EncodableVector v3 = new ASN1EncodableVector();
			v3.add(new DERSequence(v1));
			DERSet s2 = new DERSet(v3);
			
			/* 
			 * Build a CSR (PKCS10CertificationRequest) using the BouncyCastle PKCS10CertificationRequest
			 *   Signature algorithm: SHA1withRSA
			 *   Subject Name: subject
			 *   Public Key: mKeyPair.getPublic()
			 *   Attributes and Values: s2
			 *   Signed with mKeyPair.getPrivate()
			 */
			PKCS10CertificationRequest csr = new PKCS10CertificationRequest("SHA1withRSA", subject, mKeyPair.getPublic(), s2, mKeyPair.getPrivate());
	    	// DER-encoded CSR, which becomes the content that is encrypted to the CA.
	    	byte [] csrBytes = csr.getEncoded();

			// Wrap the PKCS10CSR in a PKCS7 Signed Enveloped Data object.
	    	byte [] pkcsReqBuf = pkcs7Wrap(csrBytes, SCEP_TYPE_PKCSREQ, mKeyPair.getPrivate(), mKeyPair.getPublic(), selfSignedCertificate, caCertificate);

			// Send the wrapped and signed CSR to the SCEP server for signing and get the resulting certificate as the return value.
			byte [] pageData = scepPKIOperation(scepURL, pkcsReqBuf);
			// Decrypts and checks the reply and returns the issued certificate or null.
			certificate = scepHandleCertReqResponse(pageData);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		certificate = null;
    	}
    	
    	return certificate;
    }
    
    /*****************************************************************************
     * HTTP GET request to send the PKCSReq object over SCEP
     * @param messageBuf
     * @return
     * @throws IOException 
     */
    public static byte [] scepPKIOperation (String scepURL, byte[] messageBuf) throws IOException {
        int responseCode;
        String responseMessage;  // HTTP error message.
        byte[] byteArray = null;
        int length = 0;
        
       	// Base64.DEFAULT inserts line breaks, and these are URL-encoded along with '+', '/' and
       	// '=' so the whole message fits in a query parameter.
       	String encoded = new String(Base64.encode(messageBuf, Base64.DEFAULT));
       	String path = scepURL + "?operation=PKIOperation&message=" + URLEncoder.encode(encoded, "UTF-8");
        // The PKI message is sent by GET in the query string, so its size is bounded by what the
        // server accepts in a URL.
        HttpURLConnection urlConnection = MdmAgent.urlConnection(path, "GET", null, null, null, true);

        if (null != urlConnection) {
    	    responseCode = urlConnection.getResponseCode();
    	    responseMessage = urlConnection.getResponseMessage();
			String contentType = urlConnection.getContentType();
			int contentLength = urlConnection.getContentLength();
			boolean gzipped = false;

			// Only the SCEP PKI message content type is accepted; anything else is treated as a
			// server error.
			if ((responseCode == HttpURLConnection.HTTP_OK)
				&& (contentType != null)
				&& contentType.equals("application/x-pki-message")
				&& ((contentLength > 0) || (contentLength == -1))
				)
			{
				// Established connection and retrieved a valid response
				Log.d(TAG, "HTTP GET " + path + " >>> " + responseCode + " " + responseMessage);

		        String encodingType = urlConnection.getContentEncoding();
		        if (encodingType != null) {
		        	Log.d(TAG, "Content-Encoding: " + encodingType);
		        	if (encodingType.toLowerCase().indexOf("gzip") >= 0)
		        		gzipped = true;
		        	else
		        		gzipped = false;
		        }
		        
		        InputStream responseStream;
		        if (gzipped)
		        	responseStream = new GZIPInputStream(urlConnection.getInputStream());
		        else
		        	responseStream = urlConnection.getInputStream();
		
				// Get the certificate from the response, contentLength may be -1 or not accurate (from GZipInputStream)
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				// Reads the whole body, because the declared length may be -1 or refer to
				// compressed data.
				while ((count = responseStream.read(buffer)) != -1)
					body.write(buffer, 0, count);
				byteArray = body.toByteArray();
				length = byteArray.length;
				Log.d(TAG, "scepPKIOperation(): length: " + length + " bytes");
			}
			else
			{
				// Error - HTTP response
				Log.e(TAG, "HTTP GET " + path + " >>> " + responseCode + " " + responseMessage);
				// A rejected response leaves length at 0, so null is returned below.
				MdmAgent.State.reset("The SCEP server returned an error: " + responseCode + " " + responseMessage);
			}
		}
        
        // Folds both the rejected response and an empty body into a null return.
        if (length <= 0)
        	byteArray = null;
        
        return byteArray;
    }
    
	/**************************************************************************
	 * Wrap a SCEP message in PKCS#7 enveloped data, signed with the
	 * self-signed certificate
	 **************************************************************************/
	private static byte [] pkcs7Wrap(byte [] messageBuf, String scepEncodedMessageType, PrivateKey privateKey, PublicKey publicKey, X509Certificate selfSignedCertificate, X509Certificate caCertificate)  throws NoSuchAlgorithmException, 
		IOException, OperatorCreationException, NoSuchProviderException, CMSException, CertificateEncodingException, InvalidAlgorithmParameterException, CertStoreException {        
        
        // Data that will be signed, encrypted 
        CMSProcessableByteArray cmsProcessableByteArray = new CMSProcessableByteArray(messageBuf);
        
        // Create the EnvelopedData (CMS Enveloped Data) required for SCEP 
        CMSEnvelopedDataGenerator cmsEnvelopedDataGenerator = new CMSEnvelopedDataGenerator();
        RecipientInfoGenerator recipientInfoGenerator = null;
        // Key-transport recipient: the random content key is encrypted with the CA certificate's
        // public key, so only the CA can read the CSR.
        recipientInfoGenerator = new JceKeyTransRecipientInfoGenerator(caCertificate).setProvider("BC");
		cmsEnvelopedDataGenerator.addRecipientInfoGenerator(recipientInfoGenerator);
        // The CSR bytes are encrypted with triple-DES in CBC mode under that content key.
        CMSEnvelopedData cmsEnvelopedData = cmsEnvelopedDataGenerator.generate(
        		cmsProcessableByteArray,
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider("BC").build());
        
        // The encoded envelope, not the CSR, becomes the content that is signed.
        CMSProcessable msg = new CMSProcessableByteArray(cmsEnvelopedData.getEncoded());
        
        // Set the authenticated attributes for the SCEP message. 
		Hashtable<DERObjectIdentifier, Attribute> signedAttrs = new Hashtable<DERObjectIdentifier, Attribute>();
		
		// Set messageType id, e.g. 19 for a PKCSReq
		DERObjectIdentifier type = new DERObjectIdentifier(id_messageType);
		// The type code travels as PrintableString text, for example "19" for PKCSReq.
		DERSet values = new DERSet(new DERPrintableString(scepEncodedMessageType));
		Attribute attr = new Attribute(type, values);
		signedAttrs.put(attr.getAttrType(), attr);
        
    	// The transaction ID is the Base64 encoded MD5 of the sender's public key
    	byte [] md5 = null;
    	try {
    		MessageDigest mdigest = MessageDigest.getInstance("MD5");
    		// The digest depends only on the public key, so every request made with the same key
    		// pair carries the same transaction ID; a 16-byte MD5 digest gives 24 Base64
    		// characters before any line break.
    		md5 = mdigest.digest(publicKey.getEncoded());
    	}
    	catch (NoSuchAlgorithmException e) {
    		Log.e(TAG, "MD5 algorithm not supported", e);
    	}
    	// Stored in the shared field so the response handler can compare the transId it receives.
    	mTransactionId = new DERPrintableString( Base64.encode(md5, Base64.DEFAULT));
    	
		// Set transation ID
		type = new DERObjectIdentifier(id_transId);
		values = new DERSet(mTransactionId);
		attr = new Attribute(type, values);
		signedAttrs.put(attr.getAttrType(), attr);
        
	    // 16 bytes, the same length the response handler requires for the senderNonce it receives.
	    byte [] senderNonce = new byte[16];
	    SecureRandom prng = null;
		prng = SecureRandom.getInstance("SHA1PRNG");
		prng.nextBytes(senderNonce);
        // A new nonce is made on every wrap, and only its Base64 text is kept.
        mSenderNonce = new String(Base64.encode(senderNonce, Base64.DEFAULT));
        
		if (senderNonce != null) {
        	// The sender nonce is a unique message ID for each PKCSReq and GetCertInitial request; it helps the SCEP server prevent replay attacks
			Log.d(TAG, "Added senderNonce: " + mSenderNonce);
	        
			type = new DERObjectIdentifier(id_senderNonce);
			// The nonce is added as a raw OCTET STRING, not as the Base64 text.
			values = new DERSet(new DEROctetString(senderNonce));
			attr = new Attribute(type, values);
			signedAttrs.put(attr.getAttrType(), attr);
		}

		// Embeds the self-signed certificate so the CA can get the signer's public key and verify
		// the request.
		ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
		list.add(selfSignedCertificate);
		CertStore store = CertStore.getInstance("Collection", new CollectionCertStoreParameters(list), "BC");
		
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addCertificatesAndCRLs(store);
        // Signs with SHA-1 over the signed attribute table; null means no unsigned attributes.
        generator.addSigner(privateKey, selfSignedCertificate, CMSSignedDataGenerator.DIGEST_SHA1, new AttributeTable(signedAttrs), null);
		
        // true encapsulates the envelope inside the signed data, so the server gets content and
        // signature in one message.
        return generator.generate(msg, true, "BC").getEncoded();
	}


	/*************************************************************
	 * Generate a self-signed certificate with the correct CN
	 *************************************************************/
	public static X509Certificate generateSelfSignedCertificate(String CN, long addExpireDays, PrivateKey privKey, RSAPublicKey publicKey) throws NoSuchAlgorithmException {
		// Create the validity time range: from 10 minutes prior until from "now" + addExpireDays
		Date dateValidFrom = new Date();
		// Moves the start 600,000 ms, that is 10 minutes, into the past so a verifier whose clock
		// is slightly behind still sees the certificate as valid.
		dateValidFrom.setTime( dateValidFrom.getTime() - (10 * 60000) );	// Time is in milliseconds - this sets the certificate start time 10 minutes in the past (clock drift)

		Date expiryDate =  new Date();
		// 86,400,000 ms is one day. Because addExpireDays is a long, the product is computed in
		// long arithmetic; with 1 the certificate expires 24 hours from now.
		expiryDate.setTime(expiryDate.getTime() + (86400000 * addExpireDays));

		// Serial number is arbitrary - choose a random number to be sure its unique
	    byte[] longBytes = new byte[8];		// 64 random bits for the serial number
	    SecureRandom prng = null;
		prng = SecureRandom.getInstance("SHA1PRNG");
		prng.setSeed(new Date().getTime());
		prng.nextBytes(longBytes);

		// Create a BigInteger, make it positive
		BigInteger serialNumber = new BigInteger(longBytes).abs();
		X500Name x509Name = new X500Name("CN=" + CN);

		SubjectPublicKeyInfo pkInfo = null;
		try {
			// Re-parses the encoded public key into the structure the certificate builder needs.
			// An IOException returns null, which makes the later signing step in scepCertReq fail.
			pkInfo = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(publicKey.getEncoded()).readObject());
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		
        // Issuer and subject are the same for a self-signed certificate
        X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(x509Name, serialNumber, dateValidFrom, expiryDate, x509Name, pkInfo);
        
        BasicConstraints basicConstraints = new BasicConstraints(false);	// Not a CA certificate
        // Marked critical with cA false, so the certificate cannot act as an issuer.
        certificateBuilder.addExtension(X509Extension.basicConstraints, true, basicConstraints);
		
		// Create the "signer" - an object that specifies the algorithm and keys we will use to "sign" the certificate
		ContentSigner sigGen = null;
		try {
			// SHA-1 with RSA, signed with the private key that matches publicKey, so the
			// certificate verifies against its own key.
			sigGen = new JcaContentSignerBuilder("SHA1WithRSA").setProvider("BC").build( privKey );
		} catch (OperatorCreationException e) {
			e.printStackTrace();
			return null;
		}
        
        // This generates the certificate!
		X509CertificateHolder selfSignedCertificateHolder = certificateBuilder.build(sigGen);

		// Finally, convert the certificate from the Bouncycastle holder to a JCA X509Certificate
		X509Certificate selfSignedCertificate = null;
		try {
			// Converts the BouncyCastle holder to a JCA certificate so it can go into the
			// CertStore used by pkcs7Wrap; null on failure.
			selfSignedCertificate = new JcaX509CertificateConverter()
					.setProvider("BC")
					.getCertificate( selfSignedCertificateHolder );
		} catch (CertificateException e) {
			e.printStackTrace();
			selfSignedCertificate = null;
		}
		return selfSignedCertificate;
	}
	
	/*****************************************************************************
	 * Handle the response to the CSR request.
	 * @param pageData
	 ****************************************************************************/
	private static X509Certificate scepHandleCertReqResponse (byte[] pageData) throws CMSException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, InvalidKeyException, CertificateException, SignatureException {
		// certificateIssued and caCertIssued record which of the two expected returned
		// certificates were seen.
		boolean certificateIssued = false;
		boolean caCertIssued = false;
		X509Certificate issuedCertificate = null;
		
        // Parses the outer signed data and throws CMSException on malformed input, which
        // scepCertReq turns into null.
        CMSSignedData s = new CMSSignedData(pageData);
        Collection c = s.getSignerInfos().getSigners();
        
        // A reply without signers is rejected before any attribute is read.
        if (c.size() <= 0) {
			Log.e(TAG, "scepHandleCertReqResponse(): Expected at least 1 signer - received: " + c.size() );
			issuedCertificate = null;
        }
        else {
			// Verify that the signer information we got back matches the CA digest algorithm and certificate
			Iterator it = c.iterator();
			// Only the first signer is checked; any further signers are ignored.
			SignerInformation signer = (SignerInformation) it.next();	// Currently only check authorization for the first signer
			
			// Check the digest algorithm code 
			if (!StringUtils.equals(CMSSignedDataGenerator.DIGEST_SHA1, signer.getDigestAlgOID())) {
				Log.e(TAG, "scepHandleCertReqResponse(): Digest algorithms do not match: " + CMSSignedDataGenerator.DIGEST_SHA1 + ", " + signer.getDigestAlgOID());
				issuedCertificate = null;
			}
			else {
    			// Compare the signer's issuer distinguished name with the CA certificate issuer (logged only)
    			SignerId certId = signer.getSID();
    			// Compares the stored CA certificate's issuer DN, not its subject, with the
    			// signer's issuer; a mismatch is only logged and processing continues.
    			String x500 = mCaCertificate.getIssuerDN().getName();
    			
    			String signerInfo = certId.getIssuerAsString();
    			if (!StringUtils.equals(x500, signerInfo)) {
    				Log.e(TAG, "scepHandleCertReqResponse(): Issuers do not match - CA: " + x500 + ", Signer: " + signerInfo);
    			}
    			
    			// Use our CA certificate to validate the request itself
    			if (!signer.verify(mCaCertificate.getPublicKey(), "BC")) {
    				Log.e(TAG, "scepHandleCertReqResponse(): Cannot verify SignerInformation");
    				issuedCertificate = null;
    			}
    			else {
		    		// Get and process attributes
		    		// The RecipientNonce is only checked for presence.
		    		AttributeTable attributes = signer.getSignedAttributes();
		    		
		    		// Check for any error messages
		    		Attribute attr = attributes.get(new DERObjectIdentifier(id_failInfo));
		    		if (null != attr) {
						Log.e(TAG, "scepHandleCertReqResponse(): FailInfo object ID (" + id_failInfo + ") found in response");
		    			issuedCertificate = null;
		    		}
		    		else {
		    			// Each later check runs only while this stays true, so the first failed
		    			// check skips all the rest and the result stays null.
		    			boolean successAttributesFound = true;
		    			
			    		// Check message type
			    		if (successAttributesFound) {
				    		attr = attributes.get(new DERObjectIdentifier(id_messageType));
				    		if (null == attr) {
								Log.e(TAG, "scepHandleCertReqResponse(): MessageType should not be null");
								successAttributesFound = false;
								issuedCertificate = null;
				    		}
				    		else {
					    		ASN1Set values = attr.getAttrValues();
					    		if (values.size() != 1) {
									Log.e(TAG, "scepHandleCertReqResponse(): Expected 1 MessageType - received: " + values.size() );
									successAttributesFound = false;
									issuedCertificate = null;
					    		}
					    		else {
					    			// The message type of a CertRep response is 3
					    			Object object = values.getObjectAt(0);
						    		// getInstance throws if the value is not a PrintableString,
						    		// and the exception reaches scepCertReq's catch.
						    		DERPrintableString asn1o = DERPrintableString.getInstance(object);
						    		String retrievedMessageType = asn1o.getString();
						    		// A CertRep reply carries message type "3"; any other value is
						    		// rejected.
						    		if (!StringUtils.equals(retrievedMessageType, SCEP_TYPE_CERTREP)) {
										Log.e(TAG, "scepHandleCertReqResponse(): MessageType should be " + SCEP_TYPE_CERTREP + ": " + retrievedMessageType);
						    			successAttributesFound = false;
										issuedCertificate = null;
						    		}
					    		}
				    		}
			    		}
			    		
			    		// Check PKI status - valid values are "0" (SUCCESS), "2" (FAILIURE) and "3" (PENDING)
			    		if (successAttributesFound) {
			    			// Reqired for certificte issuance
				    		attr = attributes.get(new DERObjectIdentifier(id_pkiStatus));
				    		if (null == attr) {
								Log.e(TAG, "scepHandleCertReqResponse(): PKIStatus should not be null");
								successAttributesFound = false;
								issuedCertificate = null;
				    		}
				    		else {
					    		ASN1Set values = attr.getAttrValues();
					    		if (values.size() != 1) {
									Log.e(TAG, "scepHandleCertReqResponse(): Expected 1 PKIStatus - received: " + values.size() );
									// Rejects the reply; issuedCertificate is still null at this
									// point.
									successAttributesFound = false;
					    		}
					    		else {
					    			// Get the PKI status and validate that it is 0 (SUCCESS)
					    			Object object = values.getObjectAt(0);
						    		DERPrintableString asn1o = DERPrintableString.getInstance(object);
									String responsestatus = asn1o.getString();
									// Only "0" counts; "3" (pending) and "2" (failure) end with
									// null, and nothing here polls for a pending result.
									if (!StringUtils.equals(SCEP_RESPONSE_STATUS_SUCCESS, responsestatus)) {
										Log.e(TAG, "scepHandleCertReqResponse(): ResponseStatus should be " + SCEP_RESPONSE_STATUS_SUCCESS + " but was: " + responsestatus);
										successAttributesFound = false;
										issuedCertificate = null;
									}
					    		}
				    		}
			    		}
			    		
			    		// Check SenderNonce - should be 16 bytes
			    		if (successAttributesFound) {
			    			// Reqired for certificte issuance
				    		attr = attributes.get(new DERObjectIdentifier(id_senderNonce));
				    		if (null == attr) {
								Log.e(TAG, "scepHandleCertReqResponse(): SenderNonce should not be null");
								successAttributesFound = false;
								issuedCertificate = null;
				    		}
				    		else {
					    		ASN1Set values = attr.getAttrValues();
					    		if (values.size() != 1) {
									Log.e(TAG, "scepHandleCertReqResponse(): Expected 1 SenderNonce - received: " + values.size() );
									successAttributesFound = false;
									issuedCertificate = null;
					    		}
					    		else {
					    			// Get the sender nonce and validate that it is 16 bytes
					    			Object object = values.getObjectAt(0);
									// Only presence, a single value and a length of 16 bytes are
									// checked.
									ASN1OctetString senderNonce = ASN1OctetString.getInstance(object);
									if (16 != senderNonce.getOctets().length) {
										Log.e(TAG, "scepHandleCertReqResponse(): SenderNonce should be 16 bytes: " + senderNonce.getOctets().length);
										successAttributesFound = false;
										issuedCertificate = null;
									}
					    		}
				    		}
			    		}
			    		
			    		// Check RecipientNonce - this is optional(?) so just log if it is missing
			    		if (successAttributesFound) {
				    		attr = attributes.get(new DERObjectIdentifier(id_recipientNonce));
				    		// A missing recipientNonce is only logged and processing goes on.
				    		if (null == attr) {
								// In this case, we don't set issued certificate to null because its only informational
								Log.e(TAG, "scepHandleCertReqResponse(): RecipientNonce should not be null");
				    		}
			    		}
			    		
			    		// Check the Transaction ID  - this should match our request
			    		if (successAttributesFound) {
			    			// Reqired for certificte issuance
				    		attr = attributes.get(new DERObjectIdentifier(id_transId));
				    		if (null == attr) {
								Log.e(TAG, "scepHandleCertReqResponse(): Transaction ID should not be null");
								successAttributesFound = false;
								issuedCertificate = null;
				    		}
				    		else {
					    		ASN1Set values = attr.getAttrValues();
					    		if (values.size() != 1) {
									Log.e(TAG, "scepHandleCertReqResponse(): Expectected 1 Transaction ID - received: " + values.size() );
									successAttributesFound = false;
									issuedCertificate = null;
					    		}
					    		else {
					    			// Compare the returned transaction ID with ours; a mismatch is only logged
					    			Object object = values.getObjectAt(0);
					    			DERPrintableString returnedId = DERPrintableString.getInstance(object);
									// A differing transaction ID is only logged and processing
									// goes on; the comparison is skipped when no request was
									// wrapped in this process.
									if ((null != mTransactionId) && !mTransactionId.equals(returnedId)) {
										Log.e(TAG, "scepHandleCertReqResponse(): Expected Transaction ID: " + mTransactionId.getString() + " - received: " + returnedId.getString());
									}
					    		}
				    		}
			    		}
			    		
			    		if (successAttributesFound) {
			    			// The signed content is enveloped data encrypted for our key
							byte [] content = (byte[])s.getSignedContent().getContent();
							CMSEnvelopedData ed = new CMSEnvelopedData(content);
							
							Collection recipients = ed.getRecipientInfos().getRecipients();
							// Exactly one recipient is required, because the reply is expected to
							// be encrypted for this device alone.
							if (recipients.size() != 1) {
								Log.e(TAG, "scepHandleCertReqResponse(): Expected 1 recipient - received: " + recipients.size() );
								issuedCertificate = null;
								certificateIssued = false;
								caCertIssued = false;
							}
							else {
								Iterator rt = recipients.iterator();
								RecipientInformation ri = (RecipientInformation) rt.next();
								// Decrypts with the shared private key and throws CMSException if
								// the envelope was not made for it.
								byte [] recData = ri.getContent(new JceKeyTransEnvelopedRecipient(mKeyPair.getPrivate()));
								
								// Process the certificate(s) we got back from the recipientData
								CMSSignedData sp = new CMSSignedData(recData);
								CertStore certStore = sp.getCertificatesAndCRLs("Collection", "BC");
								Collection certs = certStore.getCertificates(null);
								// Exactly two certificates are required: the issued one and the CA
								// certificate.
								if (certs.size() == 2) {
									// We got two certificates back from the enrollment server (yes, the code assumes we got back a root CA certificate)
									
									certificateIssued = false;
									caCertIssued = false;
									
									it = certs.iterator();
									while (it.hasNext()) {
										X509Certificate cert = (X509Certificate)it.next();
										
										String subjectDn = cert.getSubjectDN().getName();
										Log.i(TAG, "scepHandleCertReqResponse(): subjectDN='" + subjectDn + "', requested subjectDN='" + mSubjectDn + "'.");
										// Exact string equality, so the subject must print as
										// "CN=" plus the requested name, with the same formatting.
										if (mSubjectDn.equals(subjectDn)) {
											// Throws if the certificate was not signed by the
											// stored CA key; the exception ends in scepCertReq's
											// null result.
											cert.verify(mCaCertificate.getPublicKey());
	
											// The certificate's public key should match our private key.
											if (!checkKeys(mKeyPair.getPrivate(), cert.getPublicKey() )) {
												Log.e(TAG, "scepHandleCertReqResponse(): Returned certificate's public key does not match our private key");
												return null;
											}
											else {
												certificateIssued = true;
	
												// Return this certificate
												issuedCertificate = cert;
											}
										}
										else {
											// Assume that if this is not the issued certificate, it is the root.
											// First, verify that the CA certificate is for our CA
											if (!StringUtils.equals(mCaCertificate.getSubjectDN().getName(), cert.getSubjectDN().getName())) {
												Log.e(TAG, "scepHandleCertReqResponse(): CA certificate subjectDN should be " + mCaCertificate.getSubjectDN().getName() + " but was: " + cert.getSubjectDN().getName());
												return null;
											}
											else {
												caCertIssued = true;
												// Check that an already seen issued certificate was signed by this CA certificate
												if (issuedCertificate != null)
													issuedCertificate.verify(cert.getPublicKey());
											}
										}
									}
									// If both certificates carry the requested subject,
									// caCertIssued stays false and the result is null.
									if (!certificateIssued)
										Log.e(TAG, "scepHandleCertReqResponse(): Certificate does not verify");
									else if (!caCertIssued) {
										Log.e(TAG, "scepHandleCertReqResponse(): Did not receive a CA certificate when we should have");
										issuedCertificate = null;
									}
								}
								else {
									Log.e(TAG, "scepHandleCertReqResponse(): Expected 2 certificates - received: " + certs.size() );
									issuedCertificate = null;
									certificateIssued = false;
									caCertIssued = false;
								}
							}
			    		}
		    		}
    			}
		    }
		}			

        return issuedCertificate;
	}
	
	/** Checks that the key in the certificate equals the key on the private key.
	 */
	private static boolean checkKeys(PrivateKey priv, PublicKey pub) throws NoSuchAlgorithmException,
	        InvalidKeyException, SignatureException {
	    // Create a test message signed with the private key.
	    java.security.Signature sign = java.security.Signature.getInstance("SHA1WithRSA");
	    sign.initSign( priv );
	    String testMessage = "PrimeKey";
	    // getBytes uses the default charset on both sides, so the sign and verify inputs are
	    // always identical.
	    sign.update(testMessage.getBytes());
	    byte[] signed = sign.sign();
	    // Verify with the public key.
	    java.security.Signature verify = java.security.Signature.getInstance("SHA1WithRSA");
	    verify.initVerify(pub);
	    verify.update(testMessage.getBytes());
	    return verify.verify(signed);
	}    
}
