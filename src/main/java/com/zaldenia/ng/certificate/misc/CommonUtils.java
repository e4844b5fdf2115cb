/*
 * Static helpers for certificate selection: null and blank checks, filtering #-separated values
 * against an allowed list, SHA-1 digests in Base64, names and the NIF taken from certificate
 * subject text, file copying, stream reading and Base64 decoding. The subject parsers search the
 * raw text for fixed markers instead of parsed name fields. They catch their own exceptions and
 * return an empty string, or for display names the input, on malformed data.
 */
package com.zaldenia.ng.certificate.misc;

import com.zaldenia.ng.certificate.Certificate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;

/**
 * Class relative to certificate selection.
 */
public class CommonUtils {

	// " - NIF x12345678Z"
	private static final String O_FNMT = "O=FNMT";

	/**
	 * SERIALNUMBER is searched in the upper-cased subject, while O_FNMT is matched
	 * case-sensitively against the raw subject.
	 */
	private static final String SERIALNUMBER = "SERIALNUMBER=";

	private static final String NOMBRE = "NOMBRE ";

	private static final String NIF = "- NIF ";

	private static final String CIF = "- CIF ";

	private static final String AUTENTICACION = "(AUTENTICACIÓN)";

	private static final String FIRMA = "(FIRMA)";

	private static final String CN = "CN=";

	private static final String COMILLAS = "\"";

	/**
	 * Marks a quoted common name, CN="...", whose value ends at the next quote instead of the next
	 * comma.
	 */
	private static final String CN_COMILLAS = CN + COMILLAS;
	
	/**
	 * Passing this as the whole str to getValuesOf returns every entry of arr.
	 */
	public static final String PARAM_ALL = "ALL";
	
	public static boolean isEmpty (String param) {
		// Whitespace-only text also counts as empty; for example, a string of two spaces gives
		// true.
		return (param == null || param.trim().equals(""));
	}
	
	private static ArrayList<String> copy (String[] arr) {
		ArrayList<String> result = new ArrayList<String>();
		
		for (String value : arr) {
			result.add(value);
		}
		
		return result;
	}
	
	public static String getNotNull (String param) {
		if (param == null) {
			return "";
		}
		return param;
	}
	
	/**
	 * Gets a string with values separated by # and returns an ArrayList only with those values included in
	 * the String arr.
	 * @param str
	 * @param arr
	 * @return
	 */
	public static ArrayList<String> getValuesOf (String str, String[] arr) {
		ArrayList<String> result = new ArrayList<String>();
		
		if (str != null) {
			// ALL must be the entire string; ALL#x is split and filtered like any other value.
			if (str.equals(PARAM_ALL)) {
				return copy(arr);
			}
			// Tokens keep their order and duplicates; for example, a#b#a against {a, b} gives [a,
			// b, a]. A null str gives an empty list.
			String[] st = str.split("#");
			
			for (String token : st) {
				if (containsValue(arr, token)) {
					result.add(token);
				}
			}
		}
		
		return result;
	}
	
	public static boolean containsValue(String[] arr, String value) {
		for (String arrValue : arr) {
			if (arrValue.equals(value)) {
				return true;
			}
		}
		
		return false;
	}

	public static boolean containsValue(ArrayList<String> arr, String value) {
		for (String arrValue : arr) {
			if (arrValue.equals(value)) {
				return true;
			}
		}
		return false;
	}
	
	public static String getDigestValue(byte[] content) {

		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			sha.update(content);
			// The 20-byte SHA-1 digest becomes a 28-character Base64 string, and the platform
			// default charset turns those bytes into the String.
			return new String(Base64.getEncoder().encode(sha.digest()));

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		
	}

	public static String getCertificateDisplayName (String alias, int maxLength) {
		String name = alias;
		try {
			// A quoted CN is tried first: CN="Doe, J",O=X gives Doe, J. An unquoted CN stops at
			// the first comma, so CN=Doe,O=X gives Doe.
			if (alias.indexOf(CN_COMILLAS) != -1) {
				alias = alias.substring(alias.indexOf(CN_COMILLAS) + CN_COMILLAS.length());
				alias = alias.substring(0, alias.indexOf(COMILLAS));
				name = alias;
			}
			else if (alias.indexOf(CN) != -1) {
				alias = alias.substring(alias.indexOf(CN) + CN.length());
				if (alias.indexOf(",") != -1) {
					alias = alias.substring(0,alias.indexOf(","));
				}
				name = alias;
			}
			// Truncation applies to the extracted name or, with no CN, to the whole alias; with
			// maxLength 3, Doe stays and Smith becomes Smi.
			if (alias.length() > maxLength) {
				name = alias.substring(0, maxLength);
			}
		} catch (Exception e) {
			// A quoted CN without a closing quote makes substring throw, and the original alias is
			// returned untruncated.
			e.printStackTrace();
		}
		return name;
	}
	
	public static String getNIF (Certificate selectedCertificate) {
		
		try {
			String subject = selectedCertificate.getX509Certificate().getSubjectDN().getName();
			String result;
			
			// A SERIALNUMBER= attribute takes priority: SERIALNUMBER=123X, CN=A gives 123X. If no
			// comma follows it, substring throws and the method returns an empty string.
			if (subject.toUpperCase().indexOf(SERIALNUMBER) != -1) {
				result = subject.substring(subject.toUpperCase().indexOf(SERIALNUMBER) + SERIALNUMBER.length());
				return result.substring(0, result.indexOf(","));
			}
			else {
				// Without a serial number, a NIF is read only from subjects that contain O=FNMT,
				// taking the text after - NIF up to the next comma.
				if (subject.indexOf(O_FNMT) == -1) return "";
				if (subject.toUpperCase().indexOf(NIF) == -1) return "";
				
				result = subject.substring(subject.toUpperCase().indexOf(NIF) + NIF.length());
				return result.trim().substring(0, result.indexOf(","));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static String getCertName(Certificate selectedCertificate) {
		try {
			if (selectedCertificate == null || selectedCertificate.getX509Certificate() == null || selectedCertificate.getX509Certificate().getSubjectDN() == null) {
				return "";
			}
			String subject = selectedCertificate.getX509Certificate().getSubjectDN().getName();
			String result = "";
			// Takes the CN the same way as getCertificateDisplayName, without truncation; a
			// subject with no CN leaves the result empty.
			if (subject.indexOf(CN_COMILLAS) != -1) {
				subject = subject.substring(subject.indexOf(CN_COMILLAS) + CN_COMILLAS.length());
				subject = subject.substring(0, subject.indexOf(COMILLAS));
				result = subject;
			}
			else if (subject.indexOf(CN) != -1) {
				subject = subject.substring(subject.indexOf(CN) + CN.length());
				if (subject.indexOf(",") != -1) {
					subject = subject.substring(0,subject.indexOf(","));
				}
				result = subject;
			}
			// For (FIRMA) or (AUTENTICACIÓN) names in surname-comma-given order, the marker is
			// removed and the halves are swapped. For example, DOE SMITH, JOHN (FIRMA) becomes
			// JOHN DOE SMITH, and a name with no comma makes the method return an empty string.
			if (result.indexOf(FIRMA) != -1) {
				result = result.replace(FIRMA, "");
				String nombre = result.substring(result.indexOf(",") + 1).trim();
				String apellidos = result.substring(0, result.indexOf(","));
				result = nombre + " " + apellidos;
			}
			if (result.indexOf(AUTENTICACION) != -1) {
				result = result.replace(AUTENTICACION, "");
				String nombre = result.substring(result.indexOf(",") + 1).trim();
				String apellidos = result.substring(0, result.indexOf(","));
				result = nombre + " " + apellidos;
			}
			// A - NIF or - CIF suffix is cut off, and a leading NOMBRE prefix is dropped and
			// trimmed, so NOMBRE DOE JOHN - NIF 123 gives DOE JOHN. Without the prefix, the space
			// before the suffix stays.
			if (result.indexOf(NIF) != -1) {
				result = result.substring(0, result.indexOf(NIF));
				if (result.indexOf(NOMBRE) == 0) {
					result = result.substring(result.indexOf(NOMBRE) + NOMBRE.length()).trim();
				}
			}
			if (result.indexOf(CIF) != -1) {
				result = result.substring(0, result.indexOf(CIF));
				if (result.indexOf(NOMBRE) == 0) {
					result = result.substring(result.indexOf(NOMBRE) + NOMBRE.length()).trim();
				}
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static boolean copyFile (File source, File dest) {
		if (source == null || dest == null) {
			return false;
		}
		try (FileInputStream is = new FileInputStream(source);
				FileOutputStream os = new FileOutputStream(dest)) {
			FileChannel in = is.getChannel(); 
			FileChannel out = os.getChannel(); 
			// The whole source is mapped read-only into memory and handed to one write call.
			MappedByteBuffer buf = in.map(FileChannel.MapMode.READ_ONLY, 0, in.size());
			out.write(buf);
			
			// These closes repeat what try-with-resources does on exit; closing a stream or
			// channel a second time has no effect.
			try{in.close();}catch(Exception ex){}
			try{out.close();}catch(Exception ex){}
			try{is.close();}catch(Exception ex){}
			try{os.close();}catch(Exception ex){}
			
			return true;
		} catch (Exception e) {
			// Any failure, including a missing source, is printed to standard output and reported
			// as false.
			System.out.println("No se ha podido copiar el fichero origen '" + source.getName() + "' al destino '" + dest.getName() + "': " + e);
		}
		
		return false;
	}
	
	public static byte[] toByteArray (InputStream is) {

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Reads one byte per call until read returns -1. An empty stream gives an empty array,
			// an IOException gives null, and the stream is left open.
			int next = is.read();
			while (next > -1) {
				bos.write(next);
				next = is.read();
			}
			bos.flush();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
	public static String decode (String str) {
		// The decoded bytes become a String in the platform default charset. Malformed Base64
		// throws IllegalArgumentException.
		return new String(Base64.getDecoder().decode(str.getBytes()));
	}
	
	public static InputStream getBatonIs () {
		// Returns null when the resource is not on the class path.
		return CommonUtils.class.getClassLoader().getResourceAsStream("com/zaldenia/ensigner/resources/baton.lock");
	}
	
	/**
	 * Gives the same result as getNotNull: null becomes the empty string, and any other value is
	 * returned unchanged.
	 */
	public static String defaultString (String str) {
	  if (str == null) return "";
	  return str;
	}
}
