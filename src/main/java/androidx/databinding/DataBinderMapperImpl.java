package androidx.databinding;

/**
 * The application's data-binding mapper that DataBindingUtil reads (the data-binding compiler
 * writes this class; nothing here generates it). It merges the host module's mapper, which brings
 * in the SDK UI's and the base adapters' mappers as its dependencies.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new dk.oblarel.privatra.DataBinderMapperImpl());
  }
}
