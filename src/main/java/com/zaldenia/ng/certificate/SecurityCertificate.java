package com.zaldenia.ng.certificate;

import com.zaldenia.ng.certificate.store.CertificateStore;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

/**
 * The Class SecurityCertificate.
 */
@SuppressWarnings("restriction")
public class SecurityCertificate implements Certificate, Serializable {

	
	private String publicKeyAlias;
	

	private String privateKeyAlias;
	

	private CertificateStore certificateStore;
	

	private X509Certificate x509certificate;
	

	private String serialNumber;
	

	private String cif;
	

	private String name;
	

	private String nif;

	
	private String prettyName;


	private String issuerName;

	/** The alternative names. */
	private Map<String, String> alternativeNames = new HashMap<String, String>();


	/**
	 * Job title name
	 */
	private String titleName;

	/**
	 * Department name where the user works
	 */
	private String dpmtName;

    

	/**
	 * Instantiates a new security certificate.
	 *
	 * @param certificateStore the certificate store
	 * @param publicKeyAlias the public key alias
	 * @param privateKeyAlias the private key alias
	 * @param x509certificate the x509certificate
	 */
	public SecurityCertificate(final CertificateStore certificateStore, final String publicKeyAlias,
			final String privateKeyAlias,
			final X509Certificate x509certificate) {
		this.certificateStore = certificateStore;
		this.publicKeyAlias = publicKeyAlias;
		this.privateKeyAlias = privateKeyAlias;
		this.x509certificate = x509certificate;
		// The alternative names must be filled before the compute calls below, because NIF, CIF
		// and name all read from that map.
		this.serialNumber = x509certificate.getSerialNumber().toString();
		fillAlternativeNames();
		this.nif = computeNIF();
		this.cif = computeCIF();
		// Must run after computeCIF, since computeName overrides the result with the organisation
		// name whenever cif is non-empty.
		this.name = computeName();
		this.issuerName = computeIssuerName();
		// Runs last because it combines cif, nif and name.
		this.prettyName = computePrettyName();
		// May be null when the certificate carries no such alternative name.
		titleName = alternativeNames.get(OIDS.OID_JOB_TITLE);
		dpmtName = alternativeNames.get(OIDS.OID_JOB_DPMT); 
	}

	/**
	 * Instantiates a new security certificate from a plain format, backed by a
	 * freshly generated self-signed certificate with the plain format's subject.
	 *
	 * @param pf the pf
	 * @throws Exception the exception
	 */
	public SecurityCertificate(final PlainFormat pf) throws Exception {
		// A new key pair is generated on every call, so two certificates built from the same
		// PlainFormat never share a key or serial number.
		CertAndKeyGen certGen = new CertAndKeyGen("RSA", "SHA256WithRSA", null);
		certGen.generate(2048);
		// 365 days in seconds, 31,536,000.
		long validSecs = 365 * 24 * 60 * 60;
		// The subject DN must parse as an X.500 name, or the constructor throws; the aliases are
		// copied and the store stays null here.
		this.publicKeyAlias = pf.publicKeyAlias;
		this.privateKeyAlias = pf.privateKeyAlias;
		this.x509certificate = certGen.getSelfCertificate(new X500Name(pf.x509.subject.dn), validSecs);
		this.serialNumber = x509certificate.getSerialNumber().toString();
		fillAlternativeNames();
		this.nif = computeNIF();
		this.cif = computeCIF();
		this.name = computeName();
		// Copied from the plain format instead of computed, because the issuer of a self-signed
		// certificate is its own subject.
		this.issuerName = pf.issuerName;
		this.prettyName = computePrettyName();
	}


	@Override
	public String getPrivateKeyAlias() {
		return privateKeyAlias;
	}

	@Override
	public String getPublicKeyAlias() {
		return publicKeyAlias;
	}

	@Override
	public X509Certificate getX509Certificate() {
		return this.x509certificate;
	}
	
	@Override
	public CertificateStore getCertificateStore() {
		return this.certificateStore;
	}

@Override
	public Map<String, String> getAlternativeNames() {
		return alternativeNames;
	}


	@Override
	public String getNIF() {
		return nif;
	}


	@Override
	public String getCIF() {
		return cif;
	}
	
	@Override
	public String getCertificateName() {
		return name;
	}

	@Override
	public String getPrettyName() {
		return prettyName;
	}
	
	@Override
	public String getIssuerName() {
		return issuerName;
	}

	@Override
	public String getTitleName() {
		return titleName;
	}
	
	@Override
	public String getDpmtName() {
		return dpmtName;
	}
	
	@Override
	public void setTitleName(String titleName) {
		this.titleName = titleName;
	}
 	
	@Override
	public void setDpmtName(String dpmtName) {
		this.dpmtName = dpmtName;
	}

	/**
	 * Fill alternative names.
	 */
	private void fillAlternativeNames() {
		try {
			Collection c = this.x509certificate.getSubjectAlternativeNames();
			if (c != null) {
				Iterator it = c.iterator();
				while (it.hasNext()) {
					List l = (List) it.next();
					// Type 4 is directoryName in the subject alternative name encoding; the other
					// types are skipped.
					int tipo = ((Integer) l.get(0)).intValue();
					if (tipo == 4) {
						String cadena = (String) l.get(1);
						X500Principal x500 = new X500Principal(cadena);
						// RFC1779 output keeps unknown attributes as OID.x.y.z keys, which is the
						// form the OIDS constants are written in.
						String datos = x500.getName(X500Principal.RFC1779);
						
						//conseguimos tambien el puesto, tanto en cargo como en departamento para recogerlo mas adelante.
						int indNif = datos.indexOf(OIDS.OID_NIF);
						int IndJob = datos.indexOf(OIDS.OID_JOB_TITLE);
						int IndDpmt = datos.indexOf(OIDS.OID_JOB_DPMT);
						
						// Only the first directory name holding one of these OIDs is parsed; the
						// break below ignores any later ones.
						if (indNif != -1 || IndJob != -1 || IndDpmt != -1) {
							// Splitting on commas breaks values that themselves contain a comma;
							// only the text up to the first comma is kept under that key.
							StringTokenizer st = new StringTokenizer(datos, ",");
							while (st.hasMoreTokens()) {
								String token = st.nextToken();
								if (token != null && token.indexOf("=") != -1) {
									String key = token.substring(0, token.indexOf("="));
									String value = token.substring(token.indexOf("=") + 1);
									// Quotes are stripped so quoted RFC1779 values are stored as
									// plain text; a repeated key keeps the last value.
									alternativeNames.put(key.trim(), value.trim().replaceAll("\"", ""));
								}
							}
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			// Any parsing failure leaves the map with whatever was added so far, and construction
			// goes on.
			e.printStackTrace();
		}
	}

	/**
	 * Checks if is cert issued by fNMT.
	 *
	 * @return true, if is cert issued by fNMT
	 */
	private boolean isCertIssuedByFNMT() {
		String subject = this.x509certificate.getSubjectDN().getName();
		return subject.indexOf(Tokens.O_FNMT) != -1;
	}

	/**
	 * Compute nif.
	 *
	 * @return the string
	 */
	private String computeNIF() {
		String nif = "";
		try {
			String subject = this.x509certificate.getSubjectDN().getName();
			//1 - The is a syntax like: SERIALNUMBER=12345678X, so first, we search this.
			if (subject.toUpperCase().indexOf(Tokens.SERIALNUMBER) != -1) {
				String result = subject
						.substring(subject.toUpperCase().indexOf(Tokens.SERIALNUMBER) + Tokens.SERIALNUMBER.length());
				// Throws when no comma follows the serial number, which the catch turns into an
				// empty NIF.
				nif = result.substring(0, result.indexOf(","));
				// Example: SERIALNUMBER=IDCES-12345678X gives 12345678X.
				if (nif.startsWith("IDCES-")) {
					nif = nif.substring("IDCES-".length(), nif.length());
				}
				//2 - if not found, we search in the extension NIF of a FNMT certificate
			} else if (isCertIssuedByFNMT()) {
				// May be null; the fallback below covers both null and empty.
				nif = getAlternativeNames().get(OIDS.OID_NIF);
			}
			//3 Finally, search the '- NIF'
			if (nif == null || nif.length() == 0) {
				int i = subject.indexOf("- NIF");
				if (i > -1) {
					nif = subject.substring(i + Tokens.NIF.length(), subject.length());
					nif = nif.substring(0, nif.indexOf(","));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nif;
	}

	/**
	 * Compute cif.
	 *
	 * @return the string
	 */
	private String computeCIF() {
		String cif = "";
		try {
			String subject = this.x509certificate.getSubjectDN().getName();
			//1 - The is a syntax like: SERIALNUMBER=X12345678, so first, we search this.
			if (subject.toUpperCase().indexOf(Tokens.SERIALNUMBER) != -1) {
				String result = subject
						.substring(subject.toUpperCase().indexOf(Tokens.SERIALNUMBER) + Tokens.SERIALNUMBER.length());
				// No IDCES prefix is removed here; that case is handled further down through the
				// VATES attribute or the NIF.
				cif = result.substring(0, result.indexOf(","));
				//2 - if not found, we search in the extension CIF of a FNMT certificate
			} else if (isCertIssuedByFNMT() && getAlternativeNames().get(OIDS.OID_CIF) != null) {
				cif = getAlternativeNames().get(OIDS.OID_CIF);
			}
			//3 - Finally search the '- CIF ...'
			if (cif == null || cif.length() == 0) {
				int i = subject.indexOf(Tokens.CIF);
				if (i > -1) {
					cif = subject.substring(i + Tokens.CIF.length(), subject.length());
					// Reads up to the next " -"; when none follows, indexOf gives -1 and the
					// exception leaves cif as read so far.
					cif = cif.substring(0, cif.indexOf(" -"));
				}
			}
			// An IDCES serial number is a personal identifier, so the organisation's VATES
			// identifier replaces it when present; otherwise it is the NIF.
			if (cif.startsWith("IDCES")) {
				int i = subject.indexOf("OID.2.5.4.97=VATES-");
				if (i > -1) {
					cif = subject.substring(i + "OID.2.5.4.97=VATES-".length(), subject.length());
					cif = cif.substring(0, cif.indexOf(","));
				} else {
					cif = nif;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cif;

	}

	/**
	 * Compute name.
	 *
	 * @return the string
	 */
	private String computeName() {
		String result = "";
		try {
			if (isCertIssuedByFNMT()) {
				// Missing parts become empty strings, so an FNMT certificate without them yields
				// blanks instead of "null".
				result = StringUtils.defaultString(alternativeNames.get(OIDS.OID_NAME)) + " "
						+ StringUtils.defaultString(alternativeNames.get(OIDS.OID_FIRST_SURNAME)) + " "
						+ StringUtils.defaultString(alternativeNames.get(OIDS.OID_SECOND_SURNAME));
				if (getAlternativeNames().get(OIDS.OID_CORPORATE_NAME) != null) {
					result = result + " - " + getAlternativeNames().get(OIDS.OID_CORPORATE_NAME);
				}
			} else if (this.x509certificate != null) {
				if (this.x509certificate.getSubjectDN() != null) {
					String subject = this.x509certificate.getSubjectDN().getName();
					if (subject.indexOf(Tokens.CN_COMILLAS) != -1) {
						result = subject.substring(subject.indexOf(Tokens.CN_COMILLAS) + Tokens.CN_COMILLAS.length());
						result = result.substring(0, result.indexOf(Tokens.COMILLAS));
					} else if (subject.indexOf(Tokens.CN) != -1) {
						result = subject.substring(subject.indexOf(Tokens.CN) + Tokens.CN.length());
						if (result.indexOf(",") != -1) {
							result = result.substring(0, result.indexOf(","));
						}
					}
					if (result.indexOf(Tokens.FIRMA) != -1) {
						result = result.replace(Tokens.FIRMA, "");
						// Expects "surnames, name" and swaps the order; without a comma, indexOf
						// gives -1 and the whole CN is used for both parts.
						String nombre = result.substring(result.indexOf(",") + 1).trim();
						String apellidos = result.substring(0, result.indexOf(","));
						result = nombre + " " + apellidos;
					}
					if (result.indexOf(Tokens.AUTENTICACION) != -1) {
						result = result.replace(Tokens.AUTENTICACION, "");
						String nombre = result.substring(result.indexOf(",") + 1).trim();
						String apellidos = result.substring(0, result.indexOf(","));
						result = nombre + " " + apellidos;
					}
					if (result.indexOf(Tokens.NIF) != -1) {
						result = result.substring(0, result.indexOf(Tokens.NIF));
						if (result.indexOf(Tokens.NOMBRE) == 0) {
							result = result.substring(result.indexOf(Tokens.NOMBRE) + Tokens.NOMBRE.length()).trim();
						}
					}
					if (result.indexOf(Tokens.CIF) != -1) {
						result = result.substring(0, result.indexOf(Tokens.CIF));
						if (result.indexOf(Tokens.NOMBRE) == 0) {
							result = result.substring(result.indexOf(Tokens.NOMBRE) + Tokens.NOMBRE.length()).trim();
						}
					}
				}
			}
			//Asociacion y otras empresas(Camara de comercio)
			if (result == null || result.trim().length() == 0) {
				String subject = this.x509certificate.getSubjectDN().getName();
				int i = subject.indexOf("ENTIDAD ");
				if (i > -1) {
					result = subject.substring(i + "ENTIDAD ".length());
					result = result.substring(0, result.indexOf(" - CIF"));
				}
			}
			//Organisation name between "O=" and the VATES identifier
			if (cif != null && cif.length() > 0) {
				String subject = this.x509certificate.getSubjectDN().getName();
				int i = subject.indexOf("O=");
				int j = subject.indexOf(", OID.2.5.4.97=VATES-");
				// i > 0 excludes a subject that starts with O=, and j > i keeps the substring
				// range valid.
				if (i > 0 && j > 0 && j > i) {
					result =
							subject.substring(i + 2, j);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Compute pretty name.
	 *
	 * @return the string
	 */
	private String computePrettyName() {
		//part1- CIF
		if (cif != null && cif.length() > 0 && !cif.equals(nif)) {
			return cif + " - " + getCertificateName();
		}
		//part2 - NIF
		if (nif != null && nif.length() > 0) {
			return	nif + " - " + getCertificateName();
		}
		//part3 - Simple Name
		return 	getCertificateName();
	}

	/**
	 * Compute issuer name.
	 *
	 * @return the string
	 */
	private String computeIssuerName() {
		String result = "";
		try {
			// Returns the first O= attribute, or an empty string when the issuer has none.
			String[] tokens = this.x509certificate.getIssuerDN().getName().split(",");
			for (String token : tokens) {
				if (token.trim().startsWith("O=")) {
					return token.trim().substring("O=".length());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	
	@Override
	public PlainFormat toPlainFormat() {
		PlainFormat pf = new PlainFormat();
		pf.publicKeyAlias = this.publicKeyAlias;
		pf.privateKeyAlias = this.privateKeyAlias;
		pf.nif = this.nif;
		pf.cif = this.cif;
		pf.certificateName = this.name;
		pf.prettyName = this.prettyName;
		pf.issuerName = this.issuerName;
		// Left null for certificates built from a PlainFormat, whose store is never set.
		pf.certificateStore = this.certificateStore == null ? null : this.certificateStore.getName();
		pf.x509.type = this.getX509Certificate().getType();
		pf.x509.version = this.getX509Certificate().getVersion();
		pf.x509.serialNumber = this.getX509Certificate().getSerialNumber().toString();
		pf.x509.notAfter = this.x509certificate.getNotAfter();
		pf.x509.notBefore = this.x509certificate.getNotBefore();
		pf.x509.publicKey.algorithm = this.x509certificate.getPublicKey().getAlgorithm();
		pf.x509.publicKey.format = this.x509certificate.getPublicKey().getFormat();
		pf.x509.issuer.dn = this.getX509Certificate().getIssuerDN().getName();
		pf.x509.issuer.x500 = this.getX509Certificate().getIssuerX500Principal().getName();
		pf.x509.subject.dn = this.getX509Certificate().getSubjectDN().getName();
		pf.x509.subject.x500 = this.getX509Certificate().getSubjectX500Principal().getName();
		return pf;
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

	public static Certificate createFromPlainFormat(PlainFormat pf) throws Exception {
		return new SecurityCertificate(pf);
	}

}
