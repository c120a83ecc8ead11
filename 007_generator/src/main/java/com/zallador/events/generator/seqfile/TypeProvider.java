/*
 * Resolves event types by name and optional variant key through a TypeRepository. Each result is
 * memoized in a map, so repeated lookups during deserialization reach the repository only once per
 * key. Repository failures are rethrown as EventException.
 */
package com.zallador.events.generator.seqfile;

import com.zallador.events.common.EventException;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.TypeRepository;

import java.util.HashMap;
import java.util.Map;

public class TypeProvider implements EventTypeProvider
{
    private TypeRepository typeRepo;
    private Map<String,EventType> cache = new HashMap<String, EventType>();

    public TypeProvider(TypeRepository typeRepo)
    {
        this.typeRepo = typeRepo;
    }

    @Override
    public EventType getEventTypeByName(String name, String variantKey) throws EventException
    {
        try
        {
            // For example, name "Order" with no variant gives "Order:null", and with variant "v2"
            // gives "Order:v2".
            String key = name+":"+variantKey;
            EventType type = cache.get(key);
            if(type == null)
            {
                // Without a variant, the repository is asked for the single type with that name.
                if(variantKey == null)
                {
                    type = typeRepo.getUniqueEventType(name);
                }
                else
                {
                    type = typeRepo.getEventType(name, variantKey);
                }
                cache.put(key, type);
            }
            return type;
        }
        catch(RepositoryException e)
        {
            throw new EventException(e);
        }
    }

}
