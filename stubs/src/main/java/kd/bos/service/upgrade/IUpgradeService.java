package kd.bos.service.upgrade;

/**
 * Stand-in for the host platform: an upgrade step run after the SQL scripts of a version.
 */
public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
