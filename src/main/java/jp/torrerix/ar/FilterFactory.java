package jp.torrerix.ar;

/**
 * Creates the Filter that an adjuster keeps for each filter id.
 */
public interface FilterFactory {
	Filter createFilter();
}
