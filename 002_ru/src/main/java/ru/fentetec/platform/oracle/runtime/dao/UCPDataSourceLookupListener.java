/*
 * Applies wallet and Oracle Net encryption and checksum settings from Properties to a UCP
 * PoolDataSource as connection factory properties; any other DataSource is left untouched. The
 * names read are the same oracle.net names that PoolSettingsTransformerImpl writes after its key
 * prefix.
 */
package ru.fentetec.platform.oracle.runtime.dao;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.ucp.jdbc.PoolDataSource;

import ru.fentetec.platform.core.dao.datasource.DataSourceLookupListener;

public class UCPDataSourceLookupListener implements DataSourceLookupListener {

	public UCPDataSourceLookupListener() {
	}

	public void configureDataSource(DataSource ds, Properties properties) throws SQLException {
		if (ds instanceof PoolDataSource) {
			PoolDataSource pds = (PoolDataSource) ds;
			// Missing keys default to an empty string, so each setting below is applied only when
			// present and non-empty.
			String walletLocation = properties.getProperty("oracle.net.wallet_location", "");
			String walletPassword = properties.getProperty("oracle.net.wallet_password", "");
			String encryptionLevel =properties.getProperty("oracle.net.encryption_client", "");
			String encryptionTypes =properties.getProperty("oracle.net.encryption_types_client", "");
			String checkSumLevel  =properties.getProperty("oracle.net.crypto_checksum_client", "");
			String checkSumTypes  =properties.getProperty("oracle.net.crypto_checksum_types_client", "");

			// The wallet password is applied only together with a wallet location; a password
			// given without a location is ignored.
			if (walletLocation.length() > 0) {
				pds.setConnectionFactoryProperty("oracle.net.wallet_location", walletLocation);
				if (walletPassword.length() > 0)
					pds.setConnectionFactoryProperty("oracle.net.wallet_password", walletPassword);
			}

			if (!encryptionLevel.isEmpty())
				pds.setConnectionFactoryProperty("oracle.net.encryption_client", encryptionLevel);

			if (!encryptionTypes.isEmpty())
				pds.setConnectionFactoryProperty("oracle.net.encryption_types_client", encryptionTypes);

			if (!checkSumLevel.isEmpty())
				pds.setConnectionFactoryProperty("oracle.net.crypto_checksum_client", checkSumLevel);

			if (!checkSumTypes.isEmpty())
				pds.setConnectionFactoryProperty("oracle.net.crypto_checksum_types_client", checkSumTypes);

		}
	}
}
