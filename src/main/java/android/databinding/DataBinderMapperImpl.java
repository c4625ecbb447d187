package android.databinding;

/**
 * What the data-binding compiler generates for the app: DataBindingUtil creates this mapper by
 * name, and it hands every lookup to the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.elvavik.kawaiicam.DataBinderMapperImpl());
    }
}
