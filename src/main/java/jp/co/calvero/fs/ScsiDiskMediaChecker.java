package jp.co.calvero.fs;

/**
 * メディア状態の確認を行う側のインターフェース (File.registerMediaChecker で登録)
 */
public interface ScsiDiskMediaChecker {
}
