package androidx.databinding;

/**
 * The mapper DataBindingUtil instantiates: the app's layouts (com.quavebex.corp.orders
 * .DataBinderMapper) plus, through its dependencies, the base adapters' mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.quavebex.corp.orders.DataBinderMapper());
    }
}
