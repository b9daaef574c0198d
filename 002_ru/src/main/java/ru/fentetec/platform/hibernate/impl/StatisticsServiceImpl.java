/*
 * Delegates clearing and printing of statistics to HibernateUtil's static methods.
 */
package ru.fentetec.platform.hibernate.impl;

import ru.fentetec.platform.hibernate.StatisticsService;
import ru.fentetec.platform.hibernate.util.HibernateUtil;

public class StatisticsServiceImpl implements StatisticsService {

	@Override
	public void clear() {
		HibernateUtil.clearStatistics();
	}

	@Override
	public void output() {
		HibernateUtil.outputStats();
	}
	
}
