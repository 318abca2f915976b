package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * encrypt and decrypt data for a certain PDF document, the password is needed for this.
 * It implements different algorithms for the security handler revisions R2, R3, R4, R5, R6.
 * It supports AES and ARC4/RC4 encryption.
 * AES 128bit is used for version 4, and AES256 for version 5.
 */
public class PdfEncryption {
	/**
	 * For revisions 5 and 6, ownerHash and userHash are brought to 48 bytes: a 32-byte hash at 0,
	 * an 8-byte validation salt at 32, and an 8-byte key salt at 40.
	 */
	private byte ownerHash[], userHash[], ownerEncryptedKey[], userEncryptedKey[];
	private int permissions;
	private int revision;
	private int version;
	private byte documentId[];
	/**
	 * Stays null until a password check succeeds, and initFromDictionary throws if it is still
	 * null. A 32-byte key selects the AESV3 path in processBytes.
	 */
	private byte[] fileKey;
	/**
	 * The key length is in bytes, so the default 5 means 40 bit.
	 */
	private int keyLength;

	//is metadata encrypted in this document
	public boolean encryptMetadata =true;

	//true if an AES crypt filter is used, else RC4
	private boolean useAes=false;
	/**
	 * Stays false only when the dictionary is null; processBytes then returns its input unchanged.
	 */
	private boolean encryptionEnabled = false;
	
	//container objects for meta data such as encryption algorithm used etc.
	private PdfDictionary cryptFilter;
	private PdfDictionary stringCryptFilter;
	private PdfDictionary streamCryptFilter;

	private PdfName stringFilterName = null;
	private PdfName streamFilterName = null;

	/**
	 * An Identity filter means that strings or streams pass through processBytes unchanged, in
	 * both directions.
	 */
	private boolean streamIdentity = false;
	private boolean stringIdentity = false;

	/**
	 * Default passwords padding for algorithm to transform the password for encrpytion.
	 */
	private static final byte[] passwordPadding = new byte[] { (byte)0x28, (byte)0xBF,        
	                                                          (byte)0x4E, (byte)0x5E, (byte)0x4E, (byte)0x75, (byte)0x8A, (byte)0x41,        
	                                                          (byte)0x64, (byte)0x00, (byte)0x4E, (byte)0x56, (byte)0xFF, (byte)0xFA, (byte)0x01,        
	                                                          (byte)0x08, (byte)0x2E, (byte)0x2E, (byte)0x00, (byte)0xB6, (byte)0xD0, (byte)0x68,        
	                                                          (byte)0x3E, (byte)0x80, (byte)0x2F, (byte)0x0C, (byte)0xA9, (byte)0xFE, (byte)0x64,        
	                                                          (byte)0x53, (byte)0x69, (byte)0x7A
	};

	/**
	 * Static salt values for AES128bit mode.
	 */
	private static final byte aesSaltSuffix[]={ 0x73, 0x41, 0x6C, 0x54};

	/**
	 * Random initialization vector used when encrypting with AES, made anew for each string or stream.
	 */
	private byte[] initVector;

	
	/**
	 * Creates a new instance of the encryption using a dictionary and a password and inits the bytes.
	 * @param document the document used to read the id
	 * @param dictionary the dictionary that is the base for all attributes
	 * @param password the password used to read the encrypted documents
	 * @throws PdfException 
	 * @throws ParseException 
	 */
	 public PdfEncryption(final BaseDocument document, final PdfDictionary dictionary, final String password) throws ParseException, PdfException {
		initFromDictionary(document, dictionary, password);
	}


	/**
	 * resets all hash code for the user/owner password etc, the owner encrypted key, the permissions bit set, revision, password length.
	 * After that the encryption is enabled.
	 */
	private final void reset() {
		// -1 marks revision, version and permissions as not read yet; initFromDictionary sets them
		// again.
		encryptionEnabled = true;
		keyLength = 5;
		fileKey=null;
		ownerHash = null;
		userHash = null;
		ownerEncryptedKey = null;
		userEncryptedKey = null;
		permissions = -1;
		revision = -1;
		version = -1;
	}


	/**
	 * Reads all values of id, length, permissions, version, revision and user pw and owner pw from the dictionary and sets them as values.
	 * If the dictionary is null the encryption is disabled, else all values are reset and the encryption is turned on.
	 * A missing document id is replaced by an empty array.
	 * The filter must be of type {@link PdfName}.
	 * Then it reads the meta data encryption flag, the permissions, version and revision. R and P must be present.
	 * For version 4 and 5 the crypt filters for strings and streams are read (a missing StmF or StrF means Identity);
	 * if a named filter is not found, the standard crypt filter StdCF is taken.
	 * 
	 * After that the owner hash and user hash are read, and for revision 5 and 6 the owner encrypted key and user encrypted key
	 * (PDF entries OE and UE) are read, and the hashes are brought to a fixed length of 48 bytes.
	 * 
	 * The given password is first checked as owner password, then as user password, and the file key is computed from it.
	 * @param document the document used to read the id
	 * @param dictionary PDF dictionary object with all attributes for the values
	 * @param password document password
	 * @throws ParseException some error while parsing
	 * @throws PdfException if an entry is missing or the password is incorrect
	 */
	private final void initFromDictionary(final BaseDocument document, final PdfDictionary dictionary, final String password) throws ParseException, PdfException {
		// With no dictionary, the document and password are not used and nothing is ever
		// encrypted.
		if (dictionary == null) {
			encryptionEnabled = false;
			return;
		}
		this.reset();
		// The id enters the MD5 key derivation for revisions 2 to 4. An empty array keeps
		// digester.update from getting null.
		this.documentId = document.getId();
		if (this.documentId==null){
			this.documentId = new byte[0];
		}
		PdfObject filter = dictionary.get("Filter");
		if (!(filter instanceof PdfName)){
			throw new ParseException("Cannot read encryption object. Filter name is not of type PDFName : " + filter + "'", 0);	
		}
		this.encryptMetadata = true;
		// EncryptMetadata stays true when absent; when false, it changes the revision 4 file key.
		PdfBoolean meta = (PdfBoolean) dictionary.getDirect("EncryptMetadata");
		if (meta!=null){
			this.encryptMetadata = meta.value;
		}

		if (!dictionary.hasKey("R")) {
			throw new PdfException("R entry is missing in encription dictionary.",2000);
		}

		if (!dictionary.hasKey("P")) {
			throw new PdfException("P entry is missing in encription dictionary.",2000);
		}
		// R and P must be integers. P is a signed 32-bit value and is often negative.
		this.revision = ((PdfInteger) dictionary.get("R")).getValue();
		this.permissions = ((PdfInteger)dictionary.get("P")).getValue();

		//value which algorithm is to use RC4/ARC4, AES128 or AES
		this.version=1;//1: RC4 with 40bit, 4: AESV2 128bit, 5: AESV3 256bit
		PdfInteger value = (PdfInteger) dictionary.get("V");
		if (value!=null){
			this.version = value.getValue();
		}

		//get information concerning encryption like length
		PdfInteger length = (PdfInteger) dictionary.get("Length");
		// Length is in bits. For example, Length 128 gives 16 bytes and Length 40 gives 5. Version
		// 1 always uses 5 and ignores Length.
		this.keyLength = 5;//in bytes! != 40 bit
		if (this.version == 4){ // AESV2
			Logger.logCritical("Using AESV2 - AES 128bit");
		}else if (this.version == 5){ // AESV3
			Logger.logCritical("Using AESV3 - AES 256bit " + (this.revision==6?"Galois Counter Mode": "Cipher Block Chain"));
		}
		if (this.version==1){
			this.keyLength=5;//40bit
		}else{
			if (length!=null){
				this.keyLength=length.getValue()/8;//bit to bytes!!
			}
		}
		//for revisions below 5 the key is taken from an MD5 digest of 16 bytes
		if (this.revision != 5 && this.revision != 6 && (this.keyLength < 1 || this.keyLength > 16)){
			// For example, Length 256 with revision 4 gives 32 bytes and is rejected, because the
			// MD5 digest yields only 16. Revisions 5 and 6 skip this check; their key comes from
			// OE or UE.
			throw new ParseException("Cannot read encryption object. Key length of " + this.keyLength + " bytes is not supported for revision " + this.revision + ".", 0);
		}

		//initialize the init vector with random bytes!
		this.initVector = new byte[16];
		// Encryption refreshes these bytes before each string or stream, so this first value is
		// never written out.
		new SecureRandom().nextBytes(initVector);
		
		//get the algorithm used for file encryption
		String algorithm="V2";
		if (this.version==4 || this.version ==5){
			//the dictionary
			this.cryptFilter = (PdfDictionary)dictionary.getDirect("CF");
			Logger.logInfo("Using CryptFilter: "+this.cryptFilter.toString());
			//names of the crypt filters used for streams and strings
			this.streamFilterName = dictionary.hasKey("StmF") ? (PdfName ) dictionary.get("StmF") : new PdfName("/Identity");
			this.stringFilterName = dictionary.hasKey("StrF") ? (PdfName ) dictionary.get("StrF") : new PdfName("/Identity");

			//get the crypt filter by its name, else the standard crypt filter
			this.stringCryptFilter = (PdfDictionary )this.cryptFilter.getDirect(this.stringFilterName.getValue());
			if (this.stringCryptFilter==null){
				this.stringCryptFilter = (PdfDictionary )this.cryptFilter.getDirect("StdCF");
			}
			this.streamCryptFilter = (PdfDictionary ) this.cryptFilter.getDirect(this.streamFilterName.getValue());
			if (this.streamCryptFilter==null){
				this.streamCryptFilter =  (PdfDictionary )this.cryptFilter.getDirect("StdCF");
			}

			if (this.streamCryptFilter!=null){
				algorithm = ((PdfName) this.streamCryptFilter.get("CFM")).getValue();
			}
			// These flags are checked in processBytes before the algorithm, so Identity wins over
			// any CFM.
			this.streamIdentity = this.streamFilterName.isType("Identity");
			this.stringIdentity = this.stringFilterName.isType("Identity");
		}
		// Both "AESV2" and "AESV3" start with "AES"; any other value means RC4.
		this.useAes = algorithm.startsWith("AES");
		Logger.logInfo("Using encryption algorithm version "+this.version+" "+(algorithm.startsWith("AES")?"AES":"RC4")+ " '"+algorithm+"' in revision "+this.revision +
				" and P "+this.permissions+" with key length of "+this.keyLength+" bytes.");
		Logger.logInfo("Permissions for document: "+Integer.toBinaryString(this.permissions));

		// Passwords are encoded in ISO-8859-1 below revision 5 and in UTF-8 for revisions 5 and 6.
		Charset charSet = StandardCharsets.ISO_8859_1;
		
		PdfObject oObj = dictionary.get("O");

		// O may be a stream or a string; the raw bytes are used either way.
		if (oObj instanceof PdfStream){
			this.ownerHash = ((PdfStream)oObj).getRawBytes();
		}else if (oObj instanceof PdfString){
			this.ownerHash =((PdfString)oObj).getBytes();
		}else{
			throw new PdfException("Unknown object for O: " + oObj.getClass().getName(),2000);
		}
		

		//read the user key
		PdfObject uObj = dictionary.get("U");
		if (uObj instanceof PdfStream){
			this.userHash = ((PdfStream)uObj).getRawBytes();
		}else if (uObj instanceof PdfString){
			this.userHash =((PdfString)uObj).getBytes();
		}else{
			throw new PdfException("Unknown object for O: " + uObj.getClass().getName(),2000);
		}


		if (this.revision==5 || this.revision==6){
			charSet = StandardCharsets.UTF_8;
			try {
				this.ownerHash = ByteArrayUtil.fixedLength(this.ownerHash, 48, false);
			} catch (IOException e) {
				throw new ParseException("Cannot get fixed length array of O object: "+e.getMessage(), 0);
			}
			try {
				this.userHash = ByteArrayUtil.fixedLength(this.userHash, 48, false);
			} catch (IOException e) {
				throw new ParseException("Cannot get fixed length array of O object: "+e.getMessage(), 0);
			}

			//For AESV3 revision 5/6
			PdfObject oeObj = dictionary.get("OE");//owner encrypted key
			// OE and UE hold the file key encrypted under a hash of the owner or user password.
			// They are read only for revisions 5 and 6.
			if (oeObj instanceof PdfStream){
				this.ownerEncryptedKey = ((PdfStream)oeObj).getRawBytes();
			}else if (oeObj instanceof PdfString){
				this.ownerEncryptedKey = ((PdfString)oeObj).getBytes();
			}else{
				throw new ParseException("Unknown object for OE: " + oObj.getClass().getName(),0);
			}

			//read the user encrypted key
			PdfObject ueObj = dictionary.get("UE");
			if (ueObj instanceof PdfStream){
				this.userEncryptedKey = ((PdfStream)ueObj).getRawBytes();
			}else if (ueObj instanceof PdfString){
				this.userEncryptedKey = ((PdfString)ueObj).getBytes();
			}else{
				throw new ParseException("Unknown object for UE: " + oObj.getClass().getName(),0);
			}
		}
		// A null or empty password leaves an empty array, so an empty user password is still
		// tried.
		byte[] passwordBytes = new byte[0];

		//check given user password
		if (!StringUtil.isEmpty(password)){
			//get the correct bytes from the string according to the charset, 
			passwordBytes = password.getBytes(charSet);
		}

		try{
			// The owner password is tried first, so a password that matches both takes the owner
			// path.
			if (this.checkOwnerPassword(this.revision, this.ownerHash, this.userHash, passwordBytes, this.permissions, this.keyLength, encryptMetadata)){
				Logger.logCritical("Found owner password in PDF objects");
				//the correct owner password is given
				byte[] baKey;
				// Revisions 5 and 6 hash the owner password directly with OE. Lower revisions
				// first turn it into the padded user password by decrypting O.
				if (this.revision == 5 || this.revision == 6){
					baKey= passwordBytes.clone();
				}else{
					baKey = computeOwnerRc4Key(passwordBytes,this.ownerHash, this.revision,this.keyLength);
				}
				// true selects OE, plus the key salt and U from the O value.
				this.fileKey = computeFileKey(baKey,this.ownerHash,this.userHash, this.ownerEncryptedKey, this.userEncryptedKey, this.revision, this.permissions, this.keyLength, this.encryptMetadata, true);
			}
			else if (this.checkUserPassword(this.revision,this.ownerHash, this.userHash, passwordBytes, this.permissions, this.keyLength, encryptMetadata)){
				Logger.logCritical("Found user password in PDF objects");
				//the document is decrypted with the user's password
				this.fileKey = computeFileKey(passwordBytes, this.ownerHash, this.userHash, this.ownerEncryptedKey, this.userEncryptedKey, this.revision, this.permissions, this.keyLength, this.encryptMetadata, false);
			}
		}catch(ParseException e){
			// A ParseException keeps its own offset. Every other failure, including an unknown
			// revision's side effects, is wrapped with offset 2.
			throw e;
		}catch(Exception e){
			Logger.logThrowableWithMessage(e, "Cannot verify encryption key nor user or owner password: "+e.getMessage());
			throw new ParseException("Cannot verify encryption key nor user or owner password: "+e.getMessage(), 2);
		}
		// Neither check succeeded, so no file key could be derived.
		if (this.fileKey==null){
			throw new PdfException("Cannot decrypt PDF document: the password is incorrect or user password is missing", 1000);
		}
	}


	/**
	 * Returns whether the metadata of the document is encrypted.
	 * @return true if the metadata is encrypted
	 */
	public boolean isMetadataEncrypted() {
		return this.encryptMetadata;
	}


	/**
	 * Decrypts the bytes of a stream object.
	 * @param c
	 *            the encrypted bytes
	 * @param objNum
	 *            object number
	 * @param genNum
	 *            generation number
	 * @return the decrypted bytes
	 * @throws ParseException
	 */
	public final byte[] decrypt(final byte[] c, final int objNum, final int genNum) throws ParseException {
		return processBytes(c, objNum, genNum, false, false);
	}

	/**
	 * Decrypt the text of the string or stream object that is returned.
	 * 
	 * @param c
	 *            the encrypted strings from a encryption dictionary object
	 * @param objNum
	 *            ojbect number
	 * @param genNum
	 *            the generation number from the parent object
	 * @param isString
	 *            true if the bytes belong to a string object
	 * @return the decrypted string
	 * @throws ParseException
	 */
	public final byte[] decryptObject(final byte[] c, final int objNum, final int genNum, final boolean isString) throws ParseException {
		return processBytes(c, objNum, genNum, isString, false);
	}

	/**
	 * Encrypts or decrypts the bytes of a string or stream object. The resulting bytes are returned.
	 * 
	 * @param c
	 *            bytes of a stream or string
	 * @param objNum
	 *            object number for the object that is to process
	 * @param genNum
	 *            generation number for the object that is to process
	 * @param isString
	 *            true if the bytes belong to a string object
	 * @param encrypt
	 *            true to encrypt, false to decrypt
	 * @return the processed bytes
	 * @throws ParseException
	 */
	private final byte[] processBytes(final byte[] c, final int objNum, final int genNum, final boolean isString, final boolean encrypt) throws ParseException {
		// A null input is returned as null.
		if (!encryptionEnabled || c==null){
			return c;
		}
		//test which filter type we have
		if (isString && this.stringIdentity){
			return c;//no decryption
		}
		if (!isString && this.streamIdentity){
			return c;//no decryption
		}
		// A fresh random IV for every encrypted string or stream. Both AES encryption paths
		// receive this.initVector.
		if (encrypt && this.useAes) new SecureRandom().nextBytes(this.initVector);
		
		// use previously decrypted AES filekey
		if (this.useAes && this.fileKey.length == 32) {
			// we are using AESV3
			try {
				// A 32-byte key is used as is for every object, so objNum and genNum play no part
				// here. Revision 6 uses the JCE cipher; revision 5 uses the AES helpers.
				if (this.revision==6){
					Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					SecretKeySpec keySpec = new SecretKeySpec(this.fileKey, "AES");
					int offset = 0;
					int length = c.length;
					if (encrypt){
						cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(this.initVector));	
					}else{
						//the first 16 bytes are the init vector
						byte[] initVector = new byte[16];
						// Input of 16 bytes or fewer keeps an all-zero IV and is deciphered whole.
						if (c.length>initVector.length){
							System.arraycopy(c, 0, initVector, 0, initVector.length);
							offset = initVector.length;
							length-=offset;
						}
						cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(initVector));
					}
					
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					ByteArrayInputStream bin = new ByteArrayInputStream(c,offset,length);
					CipherInputStream cin = new CipherInputStream(bin, cipher);
					// The IV goes in front of the ciphertext so decryption can take it from the
					// first 16 bytes.
					if (encrypt) bout.write(this.initVector);
					StreamUtil.copy(cin, bout);
					cin.close();
					return bout.toByteArray();
				}else{
					if (encrypt){
						return encryptAes(this.fileKey, this.initVector, c);
					}
					// true closes the stream so the final padded block is processed.
					return decryptAes(this.fileKey, true, c);//true means the whole data to decrypt
				}
			} catch (Exception e) {
				Logger.logThrowable(e);
				throw new ParseException("Cannot encrypt/decrypt PDF document using AES256 ("+cryptFilter+"): " + e.getMessage() ,1);
			}
		}
		
		//warning message if any is negative
		if (!(objNum>-1 && genNum >-1)){
			// Negative numbers only log a warning; their low bytes still enter the key.
			Logger.logWarning("Try to encrypt/decrypt data with no obejct number and object generation.");
		}
		// generate the encryption key
		final int len = this.fileKey.length;
		// The per-object key input is the file key, then 3 low bytes of objNum and 2 of genNum,
		// little-endian. For example, a 5-byte key with objNum 12 and genNum 0 gives 10 bytes
		// ending 0C 00 00 00 00.
		final byte[] baHash = new byte[len + 5];

		System.arraycopy(this.fileKey, 0, baHash, 0, len);
		baHash[len] = (byte) (objNum & 0xFF);
		baHash[len + 1] = (byte) (objNum >> 8 & 0xFF);
		baHash[len + 2] = (byte) (objNum >> 16 & 0xFF);
		baHash[len + 3] = (byte) (genNum & 0xFF);
		baHash[len + 4] = (byte) (genNum >> 8 & 0xFF);
		// MD5 hash is used to generate the key for RC4
		final Md5Hash messageDigest = new Md5Hash();
		messageDigest.update(baHash);

		if (this.useAes) {
			// The 4-byte suffix makes the AES key differ from the RC4 key for the same object.
			messageDigest.update(aesSaltSuffix);
		}
		final byte[] digestedBytes = messageDigest.digest();

		// The key length is min(fileKey + 5, 16). For example, a 5-byte file key gives a 10-byte
		// RC4 key, and a 16-byte file key gives 16.
		final byte[] baCryptoKey = new byte[Math.min(baHash.length, 16)];
		System.arraycopy(digestedBytes, 0, baCryptoKey, 0, baCryptoKey.length);


		// for AES -> use AES engine
		if (this.useAes) {
			try {
				if (encrypt){
					return encryptAes(baCryptoKey, this.initVector, c);	
				}
				return decryptAes(baCryptoKey, true, c);//true means the whole data to decrypt
				
			} catch (Exception e) {
				Logger.logThrowable(e);
				throw new ParseException("Cannot encrypt/decrypt PDF document using AES128 ("+cryptFilter+"): " + e.getMessage() ,1);
			}
		}
		// for RC4 use another engine
		final Rc4Cipher rc4 = new Rc4Cipher(baCryptoKey);
		// RC4 is symmetric, so the same call encrypts and decrypts.
		return rc4.process(c);
	}


	/**
	 * Encrypts the bytes of a string or stream object.
	 */
	public final byte[] encrypt(final byte[] c, final int objNum, final int genNum, final boolean isString) throws ParseException {
		return processBytes(c, objNum, genNum, isString, true);
	}

	
	/**
	 * format the string ascii bytes.
	 * escape all "\", optionally "(" and ")", and write line feed, carriage return, tab, form feed and backspace as escape sequences.
	 * @param bytes
	 *            string to escaped
	 * @param parantheses
	 *            true if parentheses are to be escaped
	 * @return formated bytes
	 */
	public static final byte[] escapeString(final byte[] bytes, final boolean parantheses) {
		// A backslash is always escaped, and parentheses only on request. Control bytes become
		// two-byte sequences, and all other bytes, including those above 0x7F, are copied. For
		// example, a ( LF becomes a \( \n when parantheses is true.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			// escaping the Bytes
			if (bytes[i] == 0x29 && parantheses) { // ) =
				// Only the prefix is written here; the byte itself follows in the else branch
				// below.
				bos.write('\\');
			} else if (bytes[i] == 0x28 && parantheses) {// (
				bos.write('\\');
			} else if (bytes[i] == 0x5C) {// \ = backslash
				bos.write('\\');
			}
			// This chain runs separately from the one above. Since the prefix bytes are never
			// control bytes, they are never escaped twice.
			if (bytes[i] == 0x0A) {
				// new line
				bos.write('\\');
				bos.write('n');
			} else if (bytes[i] == 0x0D) {
				// return string
				bos.write('\\');
				bos.write('r');
			} else if (bytes[i] == 0x09) {
				// tab string
				bos.write('\\');
				bos.write('t');
			} else if (bytes[i] == 0x0C) {
				bos.write('\\');
				bos.write('f');
			} else if (bytes[i] == 0x08) {
				bos.write('\\');
				bos.write('b');
			} else {
				bos.write(bytes[i]);
			}
		}

		return bos.toByteArray();
	}


	/**
	 * checks the given password as owner password.
	 * It checks if the revision of the encryption algorithm is 5 or 6, than it can calculate the owner hash directly.
	 * Else the function checkUserPassword must be called with the computed key.
	 * @param revision revision algorithm
	 * @param oValue owner key byte array
	 * @param uValue user key byte array
	 * @param password byte array with password to check
	 * @param permissions the permissions of the pdf document
	 * @param keyLen the length of the key
	 * @param encryptMetadata whether the metadata is encrypted
	 * @return true if the given password is valid
	 * @throws ParseException
	 * @throws IOException
	 * @throws CryptoException
	 */
	private final boolean checkOwnerPassword(final int revision, final byte[] oValue, final byte[] uValue, final byte[] password, final int permissions, final int keyLen, final boolean encryptMetadata)
			throws ParseException, IOException, CryptoException {
		if (revision==5 || revision==6){//256
			// Passwords are cut to 127 bytes for revisions 5 and 6.
			byte[] ownerPassword = ByteArrayUtil.truncate(password,127);
			
			byte oKey[] = new byte[32];
			byte oSalt[] = new byte[8];
			// O holds a 32-byte hash, then an 8-byte validation salt. The owner hash also covers
			// the 48-byte U value.
			System.arraycopy(oValue, 0, oKey, 0, 32);
			System.arraycopy(oValue, 32, oSalt, 0, 8);
			
			//computed
			byte[] oHash;
			if (revision==5){
				oHash = computeHashR5(ownerPassword, oSalt,uValue);
			}else{
				oHash = computeHashR6(ownerPassword, oSalt,uValue);
			}
			return Arrays.equals(oHash, oKey);
		}else{//lower 256
			// calculate key "preferences" are used to recreate the key
			byte[] rc4Key = computeOwnerRc4Key(password, oValue, revision, keyLen);
			return checkUserPassword(revision, oValue, uValue, rc4Key, permissions, keyLen, encryptMetadata);
		}
	}

	/**
	 * computes the user password by rc4 decryption of the owner key.
	 * @param ownerPassword the owner password bytes
	 * @param oValue owner key byte array
	 * @return the computed rc4 key, an empty array if the revision is not 2, 3 or 4
	 * @throws ParseException
	 */
	private final byte[] computeOwnerRc4Key(final byte[] ownerPassword, final byte[] oValue, final int revision, final int keyLen) throws ParseException {
		final byte[] rc4Key = deriveHashKey(ownerPassword, revision, keyLen);
		// Revision 2 uses one RC4 pass. Revisions 3 and 4 undo 20 passes, running the counter from
		// 19 down to 0; for example, in round 3 each key byte is XORed with 0x03.
		if (revision == 2){
			final Rc4Cipher rc4 = new Rc4Cipher(rc4Key);
			return rc4.process(oValue);
		}else if (revision == 3 || revision == 4){
			byte[] truncatedOValue = new byte[oValue.length];
			System.arraycopy(oValue, 0, truncatedOValue, 0, oValue.length);
			byte[] iterationKey = new byte[rc4Key.length];
			for (int i = 19; i >= 0; i--){
				System.arraycopy(rc4Key, 0, iterationKey, 0, rc4Key.length);
				for (int j = 0; j < keyLen; j++) {
					iterationKey[j] = (byte) (iterationKey[j] ^ i);
				}
				final Rc4Cipher rc4 = new Rc4Cipher(iterationKey);
				truncatedOValue = rc4.process(truncatedOValue);
			}
			return truncatedOValue;
		}else{
			// Other revisions give an empty array; checkUserPassword then throws for the unknown
			// revision.
			return new byte[0];
		}
	}

	/**
	 * The arrays are written in order into one CBC stream, using the given IV.
	 */
	private final byte[] encryptAes(final byte[] key, final byte[] iv, final byte[]... data) throws IOException, CryptoException{
		AesKey aesKey = new AesKey(key);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(16);
		AesCbcOutputStream aesos = new AesCbcOutputStream(baos, aesKey, iv, true, false);
		for (byte[] by: data){
			aesos.write(by);
		}
		aesos.close();
		return baos.toByteArray();
	}
	
	/**
	 * With close true the stream is closed; otherwise finish is called.
	 */
	private final byte[] decryptAes(final byte[] key, final boolean close, final byte[]... data) throws IOException, CryptoException{
		AesKey aesKey = new AesKey(key);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		AesOutputStream aesos = new AesOutputStream(baos, aesKey, false, false);
		for (byte[] by: data){
			aesos.write(by);
		}
		if (close){
			aesos.close();
		}else{
			aesos.finish();
		}
		return baos.toByteArray();
	}

	/**
	 * The first keyLen bytes of the MD5 digest are used, so keyLen must be at most 16.
	 * initFromDictionary enforces this below revision 5.
	 */
	private final byte[] deriveHashKey(final byte[] password, final int revision, final int keyLen) throws ParseException{
		final byte[] paddedBytes = padPassword(password);
		final Md5Hash messageDigest = new Md5Hash();
		byte[] digestBytes = messageDigest.digest(paddedBytes);
		
		try {
			if (revision == 3 || revision == 4){
				// 50 times needed for revision 3 or higher
				for (int i = 0; i < 50; i++){
					final Md5Hash digester = new Md5Hash();
				digester.update(digestBytes, 0, keyLen);
				digestBytes = digester.digest();
				}
			}
		} catch (Exception e) {
			Logger.logThrowable(e);
			throw new ParseException("error during encryption key gerenation: " + e.getMessage(), 1);
		}
		final byte[] key = new byte[keyLen];
		System.arraycopy(digestBytes, 0, key, 0, keyLen);
		return key;
	}

	/**
	 * Computes the SHA-256 hash of the password, the salt and the optional user string for revision 5.
	 * @param password The password as byte array
	 * @param salt A 8 byte array
	 * @param userKey the user key or null
	 * @return the hash value
	 */
	private final byte[] computeHashR5(final byte[] password, final byte[] salt, final byte[] userKey){
		// Computes SHA-256(password ‖ salt ‖ U). U is passed only when checking the owner
		// password.
		final Sha256Hash messageDigest = new Sha256Hash();
		messageDigest.update(password);
		messageDigest.update(salt);
		if (userKey!=null){
			messageDigest.update(userKey);
		}
		return messageDigest.digest();
	}

	/**
	 * Computes the hash for revision 6 with rounds of AES encryption and SHA256, SHA384 or SHA512.
	 * @param password the password
	 * @param salt the 8 byte salt
	 * @param userKey the user key or null
	 * @return the hash value
	 * @throws IOException 
	 * @throws ParseException if the user key is shorter than 48 bytes
	 */
    private final byte[] computeHashR6(final byte[] password, final byte[] salt, byte[] userKey) throws ParseException, IOException{
    	// A null key becomes empty, a key shorter than 48 bytes is rejected, and a longer key is
    	// cut to 48.
    	if (userKey==null){
    		userKey = new byte[0];
    	}else{
    		if (userKey.length<48){
    			throw new ParseException("Cannot read encryption object. U has wrong length of "+userKey.length +". Must be 48byte or less.", 12);
    		}else if (userKey.length>48){
    			userKey = ByteArrayUtil.truncate(userKey, 48);
    		}else{
    			userKey=userKey.clone();
    		}
    	}
    	byte[] truncatedPw = ByteArrayUtil.truncate(password,127);
    	byte[] input = ByteArrayUtil.concat(
    			ByteArrayUtil.concat(truncatedPw,salt),
    			userKey);
    	try{
    		return computeHashR6Rounds(input, truncatedPw, userKey);
    	}catch(ParseException | IOException | CryptoException e){
    		throw new ParseException(e.getMessage(), -1000);
    	}
    }
    /**
     * The round input is password ‖ salt ‖ U, and the password is at most 127 bytes.
     */
    private final byte[] computeHashR6Rounds(byte[] input, final byte[] password, final byte[] userKey) throws ParseException, IOException, CryptoException{
    	Sha256Hash messageDigest = new Sha256Hash();
    	//Calculate initial hash
    	messageDigest.update(input);
    	byte[] hash = messageDigest.digest();
    	byte[] result = null;
    	int i = 0;
    	// at least 64 rounds, then until the last byte of the encrypted data is not greater than round no. - 32
    	while(i< 64 || (result[result.length - 1] & 0xFF) > (i - 32)){
    		// Part (a):
    		//Create a new input by repeating password, hash and user key 64 times
    		byte[] k1 = null;
    		// U is only included when it has 48 bytes. K1 has 64 repeats, so its length is always
    		// a multiple of 16, as NoPadding requires. For example, 10 + 32 + 48 bytes gives 5760.
    		if (userKey != null && userKey.length >= 48){
    			k1 = new byte[(64 * (password.length + hash.length + 48))];
    		}else{
    			k1 = new byte[(64 * (password.length + hash.length))];
    		}
    		int nCount = 0;
    		for (int j = 0; j < 64; j++){
    			System.arraycopy(password, 0, k1, nCount, password.length);
    			nCount += password.length;
    			System.arraycopy(hash, 0, k1, nCount, hash.length);
    			nCount += hash.length;
    			if (userKey != null && userKey.length >= 48) {
    				System.arraycopy(userKey, 0, k1, nCount, 48);
    				nCount += 48;
    			}
    		}

    		//part b: Encrypt using AES-128 CBC no padding, key is first 16 bytes of hash, initialization vector second 16 bytes, data K1
    		byte[] aes_key = new byte[16];
    		byte[] iv = new byte[16];
    		// The key is hash bytes 0 to 15 and the IV is bytes 16 to 31; every hash used here has
    		// at least 32 bytes.
    		System.arraycopy(hash, 0, aes_key, 0, 16);
    		System.arraycopy(hash, 16, iv, 0, 16);
    		try {
    			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
    			SecretKeySpec keySpec = new SecretKeySpec(aes_key, "AES");
    			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
    			result = cipher.doFinal(k1);

    		} catch (Exception e) {
    			Logger.logThrowable(e);
    			// If the JCE cipher fails, the AES helper does the same CBC encryption.
    			result = encryptAes(aes_key, iv, k1);
    		}


    		//Part c: A number calculated from the first 16 bytes of the result determines the hash algorithm.
    		byte[] mod3 = new byte[16];
    		System.arraycopy(result, 0, mod3, 0, 16);
    		// The first 16 bytes, read as an unsigned big-endian number mod 3, pick index 0, 1 or
    		// 2.
    		int modulus = new BigInteger(1,mod3).mod(new BigInteger("3")).intValue();
    		//0, 1 or 2 selects SHA256, SHA384 or SHA512
    		String algorithm = hashAlgorithms[modulus];
    		KeyReference digest = DigestFactory.create(algorithm);
    		digest.update(result);
    		hash = digest.digest();//return the digested bytes
    		i++;
    	}
    	// SHA-384 and SHA-512 give 48 and 64 bytes; only the first 32 form the result.
    	return ByteArrayUtil.truncate(hash,32);
	}

	private final static String hashAlgorithms[] ={ "SHA256","SHA384","SHA512"};


	/**
	 * Checks the User Key for the revisions R2, R3, R4, R5 and R6.
	 * For R2 the whole user key is compared, for R3 and R4 the first 16 bytes, for R5 and R6 the hash of the password.
	 * @param revision the revision of the document
	 * @param oValue the owner key, used for R2 to R4
	 * @param uValue the user key or revision 5 or 6 hash
	 * @param password the password used to compute the hash keys
	 * @param permissions the permission flags as bit set
	 * @param keyLen the key length
	 * @param encryptMetadata whether the metadata is encrypted
	 * @return true if the user password was correct or false else
	 * @throws ParseException if the revision is unknown
	 * @throws IOException
	 * @throws CryptoException 
	 */
	private final boolean checkUserPassword(final int revision, final byte[] oValue, final byte[] uValue, final byte[] password, final int permissions, final int keyLen, final boolean encryptMetadata)
			throws ParseException, IOException, CryptoException {
		boolean valid = false;
		byte[] computedValue;
		//each algorithm for different PDF versions
		switch (revision) {
		case 2:
		case 3:
		case 4:
			computedValue = computeUserEntry(password, revision, oValue, permissions, keyLen, encryptMetadata);
			if (revision == 2) {
				// Revision 2 compares all 32 bytes. Revisions 3 and 4 compare only the first 16,
				// since the rest of U is padding.
				valid = Arrays.equals(uValue, computedValue);
			} else {//revision 3 or 4
				valid = Arrays.equals(Arrays.copyOf(uValue, 16), Arrays.copyOf(computedValue, 16));
			}
			break;
		case 5:
		case 6:
			//the validation salt of the user key is used for revision 5 and 6
			byte[] userPassword = ByteArrayUtil.truncate(password,127);
			
			byte uKey[] = new byte[32];
			byte uSalt[] = new byte[8];
			System.arraycopy(uValue, 0, uKey, 0, 32);
			System.arraycopy(uValue, 32, uSalt, 0, 8);
			
			if (revision == 5) {
				
				computedValue = computeHashR5(userPassword, uSalt, null);
			} else { //revision 6
				computedValue = computeHashR6(userPassword, uSalt,null);
			}
			// compare hashes
			valid = Arrays.equals(computedValue, uKey);
			break;
		default:
			// An unknown revision also reaches here from checkOwnerPassword, so initFromDictionary
			// fails with this ParseException.
			throw new ParseException("Unknown revision R "+revision, 0);//invalid revision
		}
		return valid;
	}

	/**
	 * Used in revision R2, R3, R4.
	 * @param bytes user password byte array
	 * @param revision R revision number
	 * @param oValue owner key byte array
	 * @param permissions the permission flags
	 * @param keyLen the key length
	 * @param encryptMetadata whether the metadata is encrypted
	 * @return the user entry byte array, an empty array for other revisions
	 * @throws IOException
	 * @throws ParseException 
	 * @throws CryptoException
	 */
	private final byte[] computeUserEntry(final byte[] bytes, final int revision, final byte[] oValue, final int permissions, final int keyLen, final boolean encryptMetadata) throws ParseException, IOException, CryptoException {
		// Below revision 5, computeFileKey ignores the U value and the owner flag.
		final byte[] key = computeFileKey(bytes, oValue, null,null, null, revision,  permissions,  keyLen,  encryptMetadata, true);
		if (revision == 2){
			final Rc4Cipher cipher = new Rc4Cipher(key);
			// For revision 2, U is the padding encrypted with RC4 under the file key.
			return cipher.process(passwordPadding);
		}else if (revision == 3 || revision == 4){

			final Md5Hash digester = new Md5Hash();
			digester.update(passwordPadding);

			// For revisions 3 and 4, MD5 is taken of the padding and the document id, followed by
			// 20 RC4 passes whose key is XORed with 0 to 19.
			digester.update(this.documentId);
			final byte[] hash = digester.digest();

			byte[] dataToEncrypt = hash;
			final byte[] iterationKey = new byte[keyLen];
			for (int i = 0; i < 20; i++){
				System.arraycopy(key, 0, iterationKey, 0, iterationKey.length);
				for (int j = 0; j < keyLen; j++){
					iterationKey[j] = (byte) (iterationKey[j] ^ i);
				}
				final Rc4Cipher cipher = new Rc4Cipher(iterationKey);
				dataToEncrypt = cipher.process(dataToEncrypt);
			}
			// The first 16 bytes are computed and the last 16 are copied from the padding; only
			// the first 16 are compared.
			final byte[] userEntry = new byte[32];
			System.arraycopy(dataToEncrypt, 0, userEntry, 0, 16);
			System.arraycopy(passwordPadding, 0, userEntry, 16, 16);

			return userEntry;
		}else {
			return new byte[0];
		}
	}

	/**
	 * get the byte array for the password and pad it with the beginning of the padding.
	 * @param bytes the password bytes
	 * @return the 32 byte padded password
	 */
	private final byte[] padPassword(final byte[] bytes) {
		// Bytes after 32 are dropped, and shorter passwords are filled from the start of the
		// padding. For example, 5 bytes are followed by the first 27 padding bytes, and an empty
		// password gives the padding itself.
		final byte[] out = new byte[passwordPadding.length];
		final int bytesBeforePad = Math.min(passwordPadding.length, bytes.length);
		System.arraycopy(bytes, 0, out, 0, bytesBeforePad);
		for (int i = bytesBeforePad; i < 32; i++) {
			out[i] = passwordPadding[i - bytesBeforePad];
		}
		return out;
	}



	/**
	 * Computes the file key from different byte arrays:
	 * password, owner key, permissions, document id, revision number, is the metadata encrypted? (revision 4)
	 * For revision 5 and 6 the file key is decrypted from the owner or user encrypted key.
	 * @param password the password byte array
	 * @param ownerHash the owner key byte array
	 * @param userHash the user key byte array
	 * @param ownerEnc the owner encrypted key
	 * @param userEnc the user encrypted key
	 * @param revision the revision document
	 * @param permissions the permissions for the document
	 * @param keyLen the key length value which is important for ARC 128bit or 40bit
	 * @param encryptMetadata whether the metadata is encrypted
	 * @param ownerPassword is the owner password used or not
	 * @return the computed file key byte array
	 * @throws ParseException
	 * @throws IOException
	 * @throws CryptoException 
	 */
	private final byte[] computeFileKey(final byte[] password, final byte[] ownerHash, final byte[] userHash,final byte[] ownerEnc, final byte[] userEnc, final int revision, final int permissions, final int keyLen, final boolean encryptMetadata,
			final boolean ownerPassword) throws ParseException, IOException, CryptoException {
		// Below revision 5: MD5 of the padded password, O, P as 4 little-endian bytes, the
		// document id, and four 0xFF bytes for revision 4 without metadata encryption. For
		// example, P = -4 adds FC FF FF FF. Revisions 3 and 4 then rehash the first keyLen bytes
		// 50 times.
		if (revision != 6 && revision != 5){
			byte hash[];
			final byte[] padded = padPassword(password);
			try {
				final Md5Hash digester = new Md5Hash();
				digester.update(padded);
				digester.update(ownerHash);
				final byte by[] = new byte[4];
				by[0] = (byte) permissions;
				by[1] = (byte) (permissions >>> 8);
				by[2] = (byte) (permissions >>> 16);
				by[3] = (byte) (permissions >>> 24);
				digester.update(by);
				digester.update(this.documentId);
				// Revision 4 and the encryption of the metadata is disabled
				if (revision == 4 && !encryptMetadata){
					digester.update(new byte[] { (byte) 255, (byte) 255, (byte) 255, (byte) 255 });
				}
				hash = digester.digest();
				if (revision == 3 || revision == 4){
					for (int i = 0; i < 50; i++){
						final Md5Hash h  = new Md5Hash();
						h.update(hash, 0, keyLen);
						hash = h.digest();
					}
				}
			} catch (Exception e) {
				throw new ParseException("ID couldnt be merged into key: " + e.getMessage(), -12);
			}
			final byte[] key = new byte[keyLen];
			System.arraycopy(hash, 0, key, 0, keyLen);
			return key;

		}
		// The key salt is bytes 40 to 47 of O or U.
		byte keySalt[] = new byte[8];
		//the key salt follows the 32 byte hash and the 8 byte validation salt
		if (ownerPassword){
			System.arraycopy(ownerHash, 32 + 8, keySalt, 0, 8);
		}else{
			System.arraycopy(userHash, 32 + 8, keySalt, 0, 8); 
		}
		
		byte[] userKey = null;//additional hash input: the user key, only for the owner password


		// The owner hash covers U; the user hash does not.
		if (ownerPassword){
			userKey = userHash;
		}
		byte[] hash = null;
		if (revision == 5){
			hash = computeHashR5(password, keySalt,userKey);
		}else{
			hash = computeHashR6(password, keySalt,userKey);
		}
	

		// Decrypt the AES256 file key

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			SecretKeySpec keySpec = new SecretKeySpec(hash, "AES");
			// A zero IV and no padding are used, so a 32-byte OE or UE gives a 32-byte file key,
			// which selects the AESV3 path in processBytes.
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(new byte[16]));
			// decipher the result
			return cipher.doFinal(ownerPassword ? ownerEnc : userEnc);

		} catch (Exception e) {
			Logger.logThrowable(e);
			throw new ParseException("Cannot calculate encryption key: " + e.getMessage(), 0);
		}
	}
	
	/**
	 * generates a document id depending on system time and free memory value
	 * @return the document id byte array
	 */
	public static final byte[] generateDocumentId(){
		long systemTime = System.currentTimeMillis();
		long freeMemory = Runtime.getRuntime().freeMemory();
		String stime= systemTime+"+"+freeMemory;
		byte[] docId = new byte[16];
		Random r = new Random();
		r.nextBytes(docId);
		Md5Hash digester = new Md5Hash();
		digester.update(docId);
		// The digest covers the 16 random bytes and the time and memory text.
		return digester.digest(stime.getBytes());
	}
}
