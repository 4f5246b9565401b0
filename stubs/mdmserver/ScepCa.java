/*
 * Stand-in for the MDM server that commands devices, which is not rebuilt here: the certificate
 * authority and SCEP message handling of that stand-in (see MdmServer). A fresh RSA 2048 CA is made
 * at each start; requests are really decrypted and verified, and answers really signed and
 * encrypted, with the relocated BouncyCastle 1.46 classes the agent uses.
 */
package mdmserver;

import ext.org.bouncycastle.asn1.ASN1Object;
import ext.org.bouncycastle.asn1.ASN1OctetString;
import ext.org.bouncycastle.asn1.ASN1Sequence;
import ext.org.bouncycastle.asn1.ASN1Set;
import ext.org.bouncycastle.asn1.DEREncodable;
import ext.org.bouncycastle.asn1.DERObjectIdentifier;
import ext.org.bouncycastle.asn1.DEROctetString;
import ext.org.bouncycastle.asn1.DERPrintableString;
import ext.org.bouncycastle.asn1.DERSet;
import ext.org.bouncycastle.asn1.DERString;
import ext.org.bouncycastle.asn1.cms.Attribute;
import ext.org.bouncycastle.asn1.cms.AttributeTable;
import ext.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ext.org.bouncycastle.asn1.x500.RDN;
import ext.org.bouncycastle.asn1.x500.X500Name;
import ext.org.bouncycastle.asn1.x500.style.BCStyle;
import ext.org.bouncycastle.asn1.x509.BasicConstraints;
import ext.org.bouncycastle.asn1.x509.KeyUsage;
import ext.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ext.org.bouncycastle.asn1.x509.X509Extension;
import ext.org.bouncycastle.cert.X509CertificateHolder;
import ext.org.bouncycastle.cert.X509v3CertificateBuilder;
import ext.org.bouncycastle.cert.jcajce.JcaCertStore;
import ext.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import ext.org.bouncycastle.cms.CMSAbsentContent;
import ext.org.bouncycastle.cms.CMSAlgorithm;
import ext.org.bouncycastle.cms.CMSEnvelopedData;
import ext.org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import ext.org.bouncycastle.cms.CMSProcessable;
import ext.org.bouncycastle.cms.CMSProcessableByteArray;
import ext.org.bouncycastle.cms.CMSSignedData;
import ext.org.bouncycastle.cms.CMSSignedDataGenerator;
import ext.org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import ext.org.bouncycastle.cms.RecipientInformation;
import ext.org.bouncycastle.cms.SignerInformation;
import ext.org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import ext.org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import ext.org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import ext.org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import ext.org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import ext.org.bouncycastle.jce.provider.BouncyCastleProvider;
import ext.org.bouncycastle.operator.ContentSigner;
import ext.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import ext.org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import ext.org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import ext.org.bouncycastle.pkcs.PKCS10CertificationRequestHolder;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/** A throwaway CA that answers SCEP PKCSReq messages. */
final class ScepCa {
	// The BouncyCastle provider is passed as an instance wherever the API takes one. BouncyCastle
	// 1.46 still looks "BC" up by name inside (e.g. for DES parameters), so it is also registered
	// when no "BC" provider is present; the agent's MdmScepClient.init does the same.
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	static {
		synchronized (Security.class) {
			if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
				Security.addProvider(BC);
			}
		}
	}

	// SCEP attribute OIDs (id-Verisign pki attributes), as MdmScepClient uses them
	static final String OID_MESSAGE_TYPE = "2.16.840.1.113733.1.9.2";
	static final String OID_PKI_STATUS = "2.16.840.1.113733.1.9.3";
	static final String OID_FAIL_INFO = "2.16.840.1.113733.1.9.4";
	static final String OID_SENDER_NONCE = "2.16.840.1.113733.1.9.5";
	static final String OID_RECIPIENT_NONCE = "2.16.840.1.113733.1.9.6";
	static final String OID_TRANS_ID = "2.16.840.1.113733.1.9.7";

	static final String MESSAGE_TYPE_CERT_REP = "3";
	static final String MESSAGE_TYPE_PKCS_REQ = "19";
	static final String STATUS_SUCCESS = "0";
	static final String STATUS_FAILURE = "2";
	static final String FAIL_BAD_ALG = "0";
	static final String FAIL_BAD_MESSAGE_CHECK = "1";
	static final String FAIL_BAD_REQUEST = "2";

	/**
	 * The advertised capabilities are a fixed list that matches what this stub actually uses for
	 * its answers, which are SHA1withRSA signatures and DES-EDE3-CBC envelopes. A client reading
	 * this list is never offered AES or SHA-256 here.
	 */
	static final String[] CAPS = { "POSTPKIOperation", "SHA-1", "DES3" };

	private final SecureRandom random = new SecureRandom();
	private final String name;
	private final KeyPair keyPair;
	private final X500Name subject;
	private final X509Certificate certificate;

	/** What a PKIOperation request held; fields stay null past the step that failed. */
	static final class Request {
		X509Certificate signerCertificate;
		DEREncodable transactionId;
		byte[] senderNonce;
		String messageType;
		PKCS10CertificationRequestHolder csr;
		String commonName;
		String challengePassword;
		/** Null when the request parsed and verified; else why not, with the failInfo to send. */
		String error;
		String failInfo;

		String transactionIdText() {
			return (transactionId instanceof DERString) ? ((DERString) transactionId).getString().trim() : null;
		}

		private Request fail(String failInfo, String error) {
			this.failInfo = failInfo;
			this.error = error;
			return this;
		}
	}

	ScepCa(String name) throws Exception {
		this.name = name;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BC);
		generator.initialize(2048, random);
		keyPair = generator.generateKeyPair();
		subject = new X500Name("CN=" + name);
		Date now = new Date();
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(subject, serial(),
				new Date(now.getTime() - 3600_000L), new Date(now.getTime() + 10L * 365 * 86400_000L),
				subject, spki(keyPair.getPublic()));
		builder.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(true));
		builder.addExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign
				| KeyUsage.cRLSign | KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		certificate = toCertificate(builder.build(signer()));
	}

	String getName() {
		return name;
	}

	X509Certificate getCertificate() {
		return certificate;
	}

	/** Opens a PKIOperation message: signature, envelope, CSR and its challengePassword. */
	Request parse(byte[] message) {
		Request request = new Request();
		SignerInformation signer;
		CMSSignedData signed;
		try {
			signed = new CMSSignedData(message);
			Collection<?> signers = signed.getSignerInfos().getSigners();
			if (signers.isEmpty()) {
				return request.fail(FAIL_BAD_MESSAGE_CHECK, "no signer in the SignedData");
			}
			signer = (SignerInformation) signers.iterator().next();
			for (Object holder : signed.getCertificates().getMatches(null)) {
				X509Certificate cert = toCertificate((X509CertificateHolder) holder);
				if (signer.getSID().match(cert)) {
					request.signerCertificate = cert;
					break;
				}
			}
			AttributeTable attributes = signer.getSignedAttributes();
			if (attributes == null) {
				return request.fail(FAIL_BAD_REQUEST, "no signed attributes");
			}
			DEREncodable value = single(attributes, OID_TRANS_ID);
			request.transactionId = value;
			value = single(attributes, OID_SENDER_NONCE);
			if (value != null) {
				request.senderNonce = ASN1OctetString.getInstance(value).getOctets();
			}
			value = single(attributes, OID_MESSAGE_TYPE);
			if (value != null) {
				request.messageType = DERPrintableString.getInstance(value).getString();
			}
		} catch (Exception e) {
			return request.fail(FAIL_BAD_REQUEST, "unreadable SignedData: " + e);
		}
		try {
			if (request.signerCertificate == null) {
				return request.fail(FAIL_BAD_MESSAGE_CHECK, "the signer's certificate is not in the SignedData");
			}
			boolean verified = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC)
					.build(request.signerCertificate.getPublicKey()));
			if (!verified) {
				return request.fail(FAIL_BAD_MESSAGE_CHECK, "the signature does not verify");
			}
		} catch (Exception e) {
			return request.fail(FAIL_BAD_MESSAGE_CHECK, "the signature does not verify: " + e);
		}
		if (request.transactionId == null || request.senderNonce == null || request.messageType == null) {
			return request.fail(FAIL_BAD_REQUEST, "transactionID, senderNonce or messageType missing");
		}
		// Only PKCSReq is accepted. Any other SCEP message type, including the GetCertInitial
		// polling request, gets a badRequest failure. This class only ever builds SUCCESS or
		// FAILURE answers and never a PENDING status, so every request is settled in one exchange.
		if (!MESSAGE_TYPE_PKCS_REQ.equals(request.messageType)) {
			return request.fail(FAIL_BAD_REQUEST, "messageType " + request.messageType + " is not PKCSReq (19)");
		}
		byte[] csrBytes = null;
		try {
			CMSProcessable content = signed.getSignedContent();
			if (content == null) {
				return request.fail(FAIL_BAD_REQUEST, "no signed content");
			}
			CMSEnvelopedData enveloped = new CMSEnvelopedData((byte[]) content.getContent());
			for (Object recipient : enveloped.getRecipientInfos().getRecipients()) {
				try {
					csrBytes = ((RecipientInformation) recipient).getContent(
							new JceKeyTransEnvelopedRecipient(keyPair.getPrivate()).setProvider(BC));
					break;
				} catch (Exception notForUs) {
					// try the next recipient
				}
			}
		} catch (Exception e) {
			return request.fail(FAIL_BAD_REQUEST, "unreadable EnvelopedData: " + e);
		}
		if (csrBytes == null) {
			return request.fail(FAIL_BAD_REQUEST, "the EnvelopedData is not encrypted to this CA");
		}
		try {
			PKCS10CertificationRequestHolder csr = new PKCS10CertificationRequestHolder(csrBytes);
			PublicKey key = KeyFactory.getInstance("RSA", BC)
					.generatePublic(new X509EncodedKeySpec(csr.getSubjectPublicKeyInfo().getEncoded()));
			if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(key))) {
				return request.fail(FAIL_BAD_MESSAGE_CHECK, "the CSR signature does not verify");
			}
			request.csr = csr;
			RDN[] cns = csr.getSubject().getRDNs(BCStyle.CN);
			if (cns.length == 1 && cns[0].getFirst().getValue() instanceof DERString) {
				request.commonName = ((DERString) cns[0].getFirst().getValue()).getString();
			}
			for (ext.org.bouncycastle.asn1.pkcs.Attribute attribute
					: csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword)) {
				ASN1Set values = attribute.getAttrValues();
				if (values.size() == 1 && values.getObjectAt(0) instanceof DERString) {
					request.challengePassword = ((DERString) values.getObjectAt(0)).getString();
				}
			}
		} catch (GeneralSecurityException e) {
			return request.fail(FAIL_BAD_ALG, "unusable CSR key: " + e);
		} catch (Exception e) {
			return request.fail(FAIL_BAD_REQUEST, "unreadable CSR: " + e);
		}
		if (request.commonName == null) {
			return request.fail(FAIL_BAD_REQUEST, "the CSR subject has no single CN");
		}
		if (request.challengePassword == null) {
			return request.fail(FAIL_BAD_REQUEST, "the CSR has no challengePassword");
		}
		return request;
	}

	/** Signs a certificate for the CSR: its subject and key, this CA as issuer, SHA1withRSA. */
	X509Certificate issue(PKCS10CertificationRequestHolder csr) throws Exception {
		Date now = new Date();
		// The issued certificate takes only the subject and public key from the CSR. Any
		// extensions the CSR requests are dropped, and the key usage and validity are fixed: ten
		// minutes backdated and one year ahead.
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(subject, serial(),
				new Date(now.getTime() - 600_000L), new Date(now.getTime() + 365L * 86400_000L),
				csr.getSubject(), csr.getSubjectPublicKeyInfo());
		builder.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(false));
		builder.addExtension(X509Extension.keyUsage, true,
				new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		return toCertificate(builder.build(signer()));
	}

	/**
	 * CertRep SUCCESS: signed by the CA; content an EnvelopedData for the requester's certificate
	 * holding a certs-only SignedData with the issued and the CA certificate.
	 */
	byte[] certRepSuccess(Request request, X509Certificate issued) throws Exception {
		CMSSignedDataGenerator certsOnly = new CMSSignedDataGenerator();
		certsOnly.addCertificates(new JcaCertStore(Arrays.asList(issued, certificate)));
		byte[] degenerate = certsOnly.generate(new CMSAbsentContent(), false).getEncoded();

		CMSEnvelopedDataGenerator envelope = new CMSEnvelopedDataGenerator();
		envelope.addRecipientInfoGenerator(
				new JceKeyTransRecipientInfoGenerator(request.signerCertificate).setProvider(BC));
		CMSEnvelopedData enveloped = envelope.generate(new CMSProcessableByteArray(degenerate),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider(BC).build());
		return certRep(request, STATUS_SUCCESS, null, enveloped.getEncoded());
	}

	/** CertRep FAILURE with a failInfo; the request may be partly or not at all understood. */
	byte[] certRepFailure(Request request, String failInfo) throws Exception {
		return certRep(request, STATUS_FAILURE, failInfo, new byte[0]);
	}

	private byte[] certRep(Request request, String status, String failInfo, byte[] content) throws Exception {
		Hashtable<DERObjectIdentifier, Attribute> attributes = new Hashtable<>();
		put(attributes, OID_MESSAGE_TYPE, new DERPrintableString(MESSAGE_TYPE_CERT_REP));
		put(attributes, OID_PKI_STATUS, new DERPrintableString(status));
		if (failInfo != null) {
			put(attributes, OID_FAIL_INFO, new DERPrintableString(failInfo));
		}
		byte[] nonce = new byte[16];
		random.nextBytes(nonce);
		put(attributes, OID_SENDER_NONCE, new DEROctetString(nonce));
		if (request != null && request.senderNonce != null) {
			put(attributes, OID_RECIPIENT_NONCE, new DEROctetString(request.senderNonce));
		}
		if (request != null && request.transactionId != null) {
			put(attributes, OID_TRANS_ID, request.transactionId);
		}
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)))
				.build(signer(), certificate));
		List<X509Certificate> certificates = new ArrayList<>();
		certificates.add(certificate);
		generator.addCertificates(new JcaCertStore(certificates));
		return generator.generate(new CMSProcessableByteArray(content), true).getEncoded();
	}

	private static void put(Hashtable<DERObjectIdentifier, Attribute> table, String oid, DEREncodable value) {
		Attribute attribute = new Attribute(new DERObjectIdentifier(oid), new DERSet(value));
		table.put(attribute.getAttrType(), attribute);
	}

	private static DEREncodable single(AttributeTable table, String oid) {
		Attribute attribute = table.get(new DERObjectIdentifier(oid));
		if (attribute == null || attribute.getAttrValues().size() != 1) {
			return null;
		}
		return attribute.getAttrValues().getObjectAt(0);
	}

	private ContentSigner signer() throws Exception {
		return new JcaContentSignerBuilder("SHA1withRSA").setProvider(BC).build(keyPair.getPrivate());
	}

	private BigInteger serial() {
		return new BigInteger(63, random).add(BigInteger.ONE);
	}

	private static SubjectPublicKeyInfo spki(PublicKey key) throws java.io.IOException {
		return new SubjectPublicKeyInfo(ASN1Sequence.getInstance(ASN1Object.fromByteArray(key.getEncoded())));
	}

	private static X509Certificate toCertificate(X509CertificateHolder holder) throws Exception {
		return new JcaX509CertificateConverter().setProvider(BC).getCertificate(holder);
	}
}
