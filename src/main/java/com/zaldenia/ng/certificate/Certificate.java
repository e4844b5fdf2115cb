package com.zaldenia.ng.certificate;

import com.zaldenia.ng.certificate.store.CertificateStore;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

/**
 * The Interface Certificate.
 */
public interface Certificate {
    
    /**
     * The Class Tokens.
     */
    class Tokens {
           
        	//Constants
        	static final String O_FNMT = "O=FNMT";
        	/**
        	 * Matched case-insensitively, since computeNIF and computeCIF compare against an
        	 * upper-cased subject; keep this token upper case or it will never match.
        	 */
        	static final String SERIALNUMBER = "SERIALNUMBER=";
        	static final String NOMBRE = "NOMBRE ";
        	/**
        	 * The trailing space is part of the token, so text such as "X - NIF 123" only matches
        	 * with a single space after NIF.
        	 */
        	static final String NIF = "- NIF ";
        	static final String CIF = "- CIF ";
        	/**
        	 * Holds a non-ASCII capital O with acute accent as a Unicode escape, so the match does
        	 * not depend on the source file encoding.
        	 */
        	static final String AUTENTICACION = "(AUTENTICACI\u00d3N)";
        	static final String FIRMA = "(FIRMA)";
        	static final String CN = "CN=";
        	static final String COMILLAS = "\"";
        	static final String CN_COMILLAS = "CN=\"";

        }
    
	/**
	 * The Class OIDS.
	 */
	class OIDS {
        	//OIDS


		//OID de Nombre del titular del certificado. Es texto.
        	static final String OID_NAME = "OID.1.3.6.1.4.1.5734.1.1";

		//OID del Primer Apellido del titular del certificado. Es texto.
        	static final String OID_FIRST_SURNAME = "OID.1.3.6.1.4.1.5734.1.2";

		//OID del Segundo Apellido del titular del certificado. Es texto.
        	static final String OID_SECOND_SURNAME = "OID.1.3.6.1.4.1.5734.1.3";

		//OID del NIF del titular del certificado, en la Subject AlternativeName.
        	static final String OID_NIF = "OID.1.3.6.1.4.1.5734.1.4";

		//OID de Nombre de la Entidad del certificado. Es texto.
        	static final String OID_CORPORATE_NAME = "OID.1.3.6.1.4.1.5734.1.6";

		//OID del Numero de Identificacion de Entidad CIF del titular del certificado. Es texto.
        	static final String OID_CIF = "OID.1.3.6.1.4.1.5734.1.7";

	
		//OID del cargo o puesto que desempeña (ambito empleado publico). Es texto plano
        	static final String OID_JOB_TITLE = "OID.2.16.724.1.3.5.3.2.10";

		//OID de Departamento donde desempeña el cargo o puesto (ambito empleado publico). Es texto plano.
        	static final String OID_JOB_DPMT = "OID.2.16.724.1.3.5.3.2.11";

        }
    
    /**
     * The Class PlainFormat.
     */
    class PlainFormat {
        
        /** The public key alias. */
        public String publicKeyAlias;
        
        /** The private key alias. */
        public String privateKeyAlias;
        
        /** The nif. */
        public String nif;
        
        /** The cif. */
        public String cif;
        
        /** The certificate name. */
        public String certificateName;
        
        /** The issuer name. */
        public String issuerName;
        
        /** The certificate store. */
        public String certificateStore;
        
        /** The pretty name. */
        public String prettyName;
        
        /**
         * The Class X509.
         */
        public static class X509 {
            
            /**
             * The Class Principal.
             */
            public static class Principal {
                /** The dn. */
                public String dn;
                
                /** The x500. */
                public String x500;
            }
            
            /**
             * The Class PublicKey.
             */
            public static class PublicKey {
                /** The algorithm. */
                public String algorithm;
                
                /** The format. */
                public String format;
            }
            
            /** The type. */
            public String type;
            
            /** The serial number. */
            public String serialNumber;
            
            /** The version. */
            public int version;
            
            /** The public key. */
            public PublicKey publicKey;
            
            /** The not before. */
            public Date notBefore;
            
            /** The not after. */
            public Date notAfter;
            
            /** The subject. */
            public Principal subject;
            
            /** The issuer. */
            public Principal issuer;
            
            /**
             * Instantiates a new x509.
             */
            public X509() {
                // Every nested object is created up front so callers can assign pf.x509.subject.dn
                // and the like without null checks.
                issuer = new Principal();
                subject = new Principal();
                publicKey = new PublicKey();
            }
            
        }
        

        /**
         * Never null after construction; the SecurityCertificate(PlainFormat) constructor reads
         * x509.subject.dn directly.
         */
        public X509 x509;

        
        /**
         * Instantiates a new plain format.
         */
        public PlainFormat() {
            super();
            // Built eagerly for the same reason as the nested Principal and PublicKey objects.
            x509 = new X509();
        }
        
        
        
    }

    /**
     * Gets the certificate store.
     *
     * @return the certificate store
     */
    CertificateStore getCertificateStore();

    /**
     * Gets the x509 certificate.
     *
     * @return the x509 certificate
     */
    X509Certificate getX509Certificate();

    /**
     * To plain format.
     *
     * @return the plain format
     */
    PlainFormat toPlainFormat();

	/**
	 * Gets the alternative names.
	 *
	 * @return the alternative names
	 */
	Map<String, String> getAlternativeNames();


	/**
	 * Get the NIF.
	 * 
	 * @return the NIF
	 */
	String getNIF();

	/**
	 * Get the CIF.
	 * 
	 * @return the CIF
	 */
	String getCIF();

	/**
	 * Gets the certificate name.
	 *
	 * @return the certificate name
	 */
	String getCertificateName();
	
	/**
	 * Gets the pretty name.
	 *
	 * @return the pretty name
	 */
	String getPrettyName();
	
	/**
	 * Gets the issuer name.
	 *
	 * @return the issuer name
	 */
	String getIssuerName();
	
    /** The private key alias. */

	String getPrivateKeyAlias();

    /** The public key alias. */

	String getPublicKeyAlias();

	/**
	 * Gets the serial number.
	 *
	 * @return the serial number
	 */
	String getSerialNumber();
	
	/**
	 * Gets the job titles name.
	 *
	 * @return the job titles name
	 */
	String getTitleName();
	
	/**
	 * Gets the department name.
	 *
	 * @return the department name
	 */
	String getDpmtName();
	
	/**
	 * Sets the job titles name of user certificate if exists.
	 * 
	 * @param titleName
	 */
	void setTitleName(String titleName);
	
	/**
	 * Sets the department name of user certificate if exists.
	 * 
	 * @param dpmtName
	 */
	void setDpmtName(String dpmtName);
	
}
