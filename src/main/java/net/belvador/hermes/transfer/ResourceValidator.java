package net.belvador.hermes.transfer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.belvador.hermes.error.ErrorHandler;
import net.belvador.hermes.error.ErrorRecord;
import net.belvador.hermes.error.ErrorType;
import net.belvador.hermes.remote.Resource;
import net.belvador.hermes.util.ResourceUtil;

/**
 * Generic class to validate a resource.
 * 
 * Use as {@link InputStream} and validate after read operation with 
 * {@link #validate(Resource, ErrorHandler)}.
 */
public abstract class ResourceValidator<I extends InputStream> extends InputStream {

	/** Source stream to wrap. */
	protected I source;
	
	
	/**
	 * Initialize validator with the given resource and resource file.
	 * 
	 * @param resource
	 * @param resourceFile
	 */
	public abstract void init(final Resource resource, final File resourceFile);
	
	/**
	 * Validate the resource.
	 * 
	 * @param resource to validate against
	 * @param errorHandler to add errors on failure
	 * @return true if validation was successful
	 */
	public abstract boolean validate(final Resource resource, final ErrorHandler errorHandler);
	
	@Override
	public int read() throws IOException {
		return source.read();
	}
	
	@Override
	public int read(byte[] buf) throws IOException {
		return source.read(buf);
	}
	
	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		return source.read(buf, off, len);
	}
	
	@Override
	public void close() throws IOException {
		source.close();
	}
	
	@Override
	public int available() throws IOException {
		return source.available();
	}
	
	@Override
	public synchronized void mark(int readlimit) {
		source.mark(readlimit);
	}
	
	@Override
	public synchronized void reset() throws IOException {
		source.reset();
	}
	
	@Override
	public boolean markSupported() {
		return source.markSupported();
	}
	
	@Override
	public long skip(long n) throws IOException {
		return source.skip(n);
	}
	
	
	/**
	 * Implementation to test message digests of a resource.
	 */
	public static class DigestResourceValidator extends ResourceValidator<DigestInputStream> {

		/** The message digest to evaluate on read. */
		private final MessageDigest messageDigest;
		
		/**
		 * Create and initialize validator.
		 * 
		 * @param strm stream to read from
		 * @param algorithm type of digest
		 * @throws NoSuchAlgorithmException if the digest type is unknown
		 */
		protected DigestResourceValidator(final InputStream strm, final String algorithm) throws NoSuchAlgorithmException {
			super();
			messageDigest = MessageDigest.getInstance(algorithm);
			source = new DigestInputStream(strm, messageDigest);
		}
		
		@Override
		public void init(Resource resource, File resourceFile) {
		}
		
		@Override
		public boolean validate(Resource resource, ErrorHandler errorHandler) {
			final String checksum = resource.getProperty(Resource.RESOURCE_CHECKSUM);
			final String digest = HexFormat.of().formatHex(messageDigest.digest());
			if(!checksum.equals(digest)) {
				final ErrorRecord record = new ErrorRecord(ErrorType.INVALID_CHECKSUM, "checksum validation failed for resource: " + ResourceUtil.getFullId(resource));
				ErrorRecord.setFields(record, resource);
				errorHandler.add(record);
				return false;
			}
			
			return true;
		}
	}
	
	
	/**
	 * Create validator for given resource if validation is active.
	 * 
	 * @param resource
	 * @param strm stream of source data
	 * @return created validator (null if none can be created or should be created)
	 */
	public static ResourceValidator<?> createValidator(final Resource resource, final InputStream strm) {
		if(resource == null) {
			throw new IllegalArgumentException("invalid resource");
		}
		if(strm == null) {
			throw new IllegalArgumentException("invalid input stream");
		}
		
		if(!ResourceUtil.isResourceValidating(resource)) {
			return null;
		}
		
		ResourceValidator<?> validator = null;
		
		String checkType = resource.getProperty(Resource.RESOURCE_CHECK_TYPE);
		if(checkType == null) {
			return null; // no checking requested
		}
		
		try {
			validator = new DigestResourceValidator(strm, checkType);
		} catch (NoSuchAlgorithmException e) {
			// unknown digest algorithm, no validator is created
		}
		
		return validator;
	}
}
