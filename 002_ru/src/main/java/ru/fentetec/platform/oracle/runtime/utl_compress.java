/*
 * Compresses and uncompresses Raw and Blob data with GZIP streams from java.util.zip. Every public
 * overload funnels into four helpers: zip_blob_compress, zip_blob_uncompress, zip_raw_compress and
 * zip_raw_uncompress. Blob-returning overloads first create a temporary blob through the session's
 * dbms_lob package and then fill it, while void overloads write into a caller-supplied blob. A
 * missing quality becomes level 6. The helpers reject null input or a level outside 0 to 10 with
 * BadArgumentException and wrap any other failure in CoreRuntimeException.
 */
package ru.fentetec.platform.oracle.runtime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import ru.fentetec.platform.business.runtime.oracle.dbms_lob;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.runtime.exception.BadArgumentException;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Raw;

public class utl_compress extends Package {
	private static final long serialVersionUID = 1L;

	public static Raw lz_compress(Raw data) {
		return zip_raw_compress(data, new Number(6));
	}

	/**
	 * A Java null or a SQL-null quality both fall back to level 6.
	 */
	public static Raw lz_compress(Raw data, Number quality) {
		if (quality == null || quality.isNull_booleanValue()) {
			quality = new Number(6);
		}
		return zip_raw_compress(data, quality);
	}

	public static Raw lz_uncompress(Raw data) {
		return zip_raw_uncompress(data);
	}

	/**
	 * Allocates a temporary blob via createtemporary with TRUE, then compresses into it at level
	 * 6.
	 */
	public static Blob lz_compress(Blob data) {
		Blob temp = new Blob();
		dbms_lob().createtemporary(temp, Boolean.TRUE);
		zip_blob_compress(data, temp, new Number(6));
		return temp;
	}
	/**
	 * Looks up the dbms_lob package from the current SessionContext, so the Blob-returning
	 * overloads need an active session.
	 */
	private static dbms_lob dbms_lob() {
		return SessionContext.get().getPackage(dbms_lob.class);
	}
	public static Blob lz_compress(Blob data, Number quality) {
		if (quality == null || quality.isNull_booleanValue()) {
			quality = new Number(6);
		}
		Blob temp = new Blob();
		dbms_lob().createtemporary(temp, Boolean.TRUE);
		zip_blob_compress(data, temp, quality);
		return temp;
	}

	public static Blob lz_uncompress(Blob data) {
		Blob temp = new Blob();
		dbms_lob().createtemporary(temp, Boolean.TRUE);
		zip_blob_uncompress(data, temp);
		return temp;
	}

	public static void lz_compress(final Blob src_data, Blob dst_data) {
		lz_compress(src_data, dst_data, new Number(6));
	}

	public static void lz_compress(final Blob src_data, Blob dst_data,
			final Number _quality) {
		// Only a Java null quality becomes 6 here. A Number holding SQL null is passed on
		// unchanged.
		final Number quality = _quality == null ?
				new Number(6) : _quality;
		zip_blob_compress(src_data, dst_data, quality);
	}

	public static void lz_uncompress(Blob src_data, Blob dst_data) {
		zip_blob_uncompress(src_data, dst_data);
	}

	public static void zip_blob_compress(Blob in_blob, Blob out_blob,
			final Number compression) {
		// The level is read before the input check, so compression must be a non-null Number.
		final int comp = compression.getIntValue();
		if ((in_blob.isNull_booleanValue()) || (comp < 0 || comp > 10)) {
			throw new BadArgumentException();
		}
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// GZIPOutputStream keeps its Deflater in the protected field def. The instance
			// initializer sets its level right after construction, before any data is written.
			GZIPOutputStream zos = new GZIPOutputStream(os) {
				{
					def.setLevel(comp);
				}
			};
			//32 kb
			int chunksize = 32768;
			long len = in_blob.getLength().getLongValue();
			byte[] buffer = in_blob.getValue();
			// Feeds the input in slices of at most 32768 bytes. For example, len 70000 is written
			// as 32768, 32768 and then 4464 bytes.
			for (int offset = 0, size = 0; offset < len; ) {
				size = (int) (chunksize < len - offset
						? chunksize : len - offset);
				zos.write(buffer, offset, size);
				offset += size;
			}
			// close finishes the deflate stream and writes the GZIP trailer. toByteArray has to
			// come after it, or the output would be incomplete.
			zos.close();
			out_blob.assign(os.toByteArray());
		} catch (Exception e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static void zip_blob_uncompress(Blob in_blob, Blob out_blob) {
		if (in_blob.isNull_booleanValue()) {
			throw new BadArgumentException();
		}
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(in_blob.getValue());
			GZIPInputStream zis = new GZIPInputStream(is);
			//32 kb
			int chunksize = 32768;
			byte[] buffer = new byte[chunksize];
			// Reads until read returns -1. Arrays.copyOf trims each chunk to the bytes actually
			// read, since a read can fill only part of the buffer. Each chunk is appended to
			// out_blob.
			for (int size = zis.read(buffer); size != -1; size = zis.read(buffer)) {
				Blob temp = new Blob();
				temp.assign(Arrays.copyOf(buffer, size));
				out_blob.append(temp);
			}
			zis.close();
		} catch (Exception e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static Raw zip_raw_compress(Raw data, final Number compression) {
		final int comp = compression.getIntValue();
		if (data.isNull_booleanValue() || (comp < 0 || comp > 10)) {
			throw new BadArgumentException();
		}
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			GZIPOutputStream zos = new GZIPOutputStream(os) {
				{
					def.setLevel(comp);
				}
			};
			//32 kb
			int chunksize = 32768;
			// Uses the Raw length to bound the same 32 KB slicing used for blobs.
			long len = data.length().getLongValue();
			byte[] buffer = data.getValue();
			for (int offset = 0, size = 0; offset < len; ) {
				size = (int) (chunksize < len - offset
						? chunksize : len - offset);
				zos.write(buffer, offset, size);
				offset += size;
			}
			zos.close();
			return new Raw(os.toByteArray());
		} catch (Exception e) {
			throw new CoreRuntimeException(e);
		}
	}

	public static Raw zip_raw_uncompress(Raw data) {
		if (data.isNull_booleanValue()) {
			throw new BadArgumentException();
		}
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(data.getValue());
			GZIPInputStream zis = new GZIPInputStream(is);
			//32 kb
			int chunksize = 32768;
			byte[] buffer = new byte[chunksize];
			// Starts from an empty Raw and grows the result with Raw.concat once per chunk read.
			Raw res = new Raw();
			for (int size = zis.read(buffer); size != -1; size = zis.read(buffer)) {
				Raw temp = new Raw();
				temp.assign(Arrays.copyOf(buffer, size));
				res = Raw.concat(res, temp);
			}
			zis.close();
			return res;
		} catch (Exception e) {
			throw new CoreRuntimeException(e);
		}
	}

	@Override
	public void initialize() {
	}
}
